package com.jalrafen.audiobible.activity;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.AnalyticsTracker;

/**
 * Base of the app's screens. A layout that holds a Toolbar with the id "toolbar" gets it as the
 * action bar when it is set as content. The up arrow, the subtitle and the analytics screen name
 * are kept here, so they survive the toolbar being set after they were.
 */
public class BaseActivity extends LanguageAwareActivity
{
    private boolean _displayHomeAsUpEnabled;
    private CharSequence _subTitle;
    private String _gaScreenName;

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        setupToolbar();
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        setupToolbar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        setupToolbar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (_gaScreenName != null) {
            AnalyticsTracker.Tracker().setScreenName(_gaScreenName);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && _displayHomeAsUpEnabled) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean getDisplayHomeAsUpEnabled()
    {
        return _displayHomeAsUpEnabled;
    }

    public void setDisplayHomeAsUpEnabled(boolean show)
    {
        _displayHomeAsUpEnabled = show;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
        }
    }

    public CharSequence getSubTitle()
    {
        return _subTitle;
    }

    public void setSubTitle(CharSequence subTitle)
    {
        _subTitle = subTitle;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subTitle);
        }
    }

    /** The name this screen is reported under while it is in front. */
    public void setGAScreenName(String name)
    {
        _gaScreenName = name;
    }

    private void setupToolbar()
    {
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar instanceof Toolbar && getSupportActionBar() == null) {
            setSupportActionBar((Toolbar) toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(_displayHomeAsUpEnabled);
            actionBar.setSubtitle(_subTitle);
        }
    }
}
