/*
 * Reads the stored indicator style, checks the matching radio button, and only then listens for
 * changes. Each change sets _style and updates the preview book view if there is one. onDestroy
 * writes the style back only when it differs from the value read at start.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;

/**
 * Picks how the current verse is marked (0 none, 1 highlight, 2 underline), previewing it in the
 * book view. The choice is saved when the activity is destroyed.
 */
public class IndicatorStylePickerActivity extends SettingsPreviewActivity implements RadioGroup.OnCheckedChangeListener
{
    private int _style;
    private int _originalStyle;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Kept so onDestroy can skip the write when nothing changed.
        _originalStyle = UserSettings.getInt("currentVerseIndicatorStyle");
        _style = _originalStyle;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_indicator_style_picker);
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.indicator_style_title);

        RadioGroup group = findViewById(R.id.indicator_style_picker_style_group);
        switch (_style) {
            case 1: group.check(R.id.indicator_style_picker_highlight_button); break;
            case 2: group.check(R.id.indicator_style_picker_underline_button); break;
            // Any stored value other than 1 or 2 checks "none", while _style keeps that value
            // until the user picks; for a stored 5, nothing is saved unless a button is tapped.
            default: group.check(R.id.indicator_style_picker_none_button); break;
        }
        // Attached after the initial check so that check does not fire onCheckedChanged.
        group.setOnCheckedChangeListener(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (_style != _originalStyle) {
            UserSettings.setInt("currentVerseIndicatorStyle", _style);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        if (checkedId == R.id.indicator_style_picker_highlight_button) {
            _style = 1;
        }
        else if (checkedId == R.id.indicator_style_picker_underline_button) {
            _style = 2;
        }
        else {
            // Any other button id counts as 0, none.
            _style = 0;
        }

        // The preview may be missing, in which case only _style changes.
        if (getPreviewBookView() != null) {
            getPreviewBookView().setSelectedVerseIndicatorStyle(_style);
        }
    }
}
