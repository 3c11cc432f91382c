package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalrafen.audiobible.R;

/**
 * A screen that shows a list of cards (activity_card_list): a toolbar over a RecyclerView, a title
 * and message shown while the list is empty, and an optional floating action button. Subclasses
 * hand in the adapter, and may replace the vertical list layout.
 */
public class CardListActivity extends BaseActivity
{
    private RecyclerView _recyclerView;
    private View _emptyView;
    private TextView _emptyTitleView;
    private TextView _emptyMessageView;
    private FloatingActionButton _fab;

    private final RecyclerView.AdapterDataObserver _emptyObserver = new RecyclerView.AdapterDataObserver()
    {
        @Override public void onChanged()                                   { updateEmptyView(); }
        @Override public void onItemRangeInserted(int start, int count)     { updateEmptyView(); }
        @Override public void onItemRangeRemoved(int start, int count)      { updateEmptyView(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card_list);

        _recyclerView = findViewById(R.id.recycler_view);
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));
        _emptyView = findViewById(R.id.empty_view);
        _emptyTitleView = findViewById(R.id.empty_title);
        _emptyMessageView = findViewById(R.id.empty_message);
        _fab = findViewById(R.id.fab);
    }

    public RecyclerView getRecyclerView()
    {
        return _recyclerView;
    }

    public RecyclerView.LayoutManager getLayoutManager()
    {
        return _recyclerView.getLayoutManager();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager)
    {
        _recyclerView.setLayoutManager(layoutManager);
    }

    public RecyclerView.Adapter getAdapter()
    {
        return _recyclerView.getAdapter();
    }

    public void setAdapter(RecyclerView.Adapter adapter)
    {
        RecyclerView.Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(_emptyObserver);
        }
        _recyclerView.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(_emptyObserver);
        }
        updateEmptyView();
    }

    /** The title and message shown in place of the list while it has no items. */
    public void setEmptyListText(String title, String message)
    {
        _emptyTitleView.setText(title);
        _emptyMessageView.setText(message);
        updateEmptyView();
    }

    public void showFab(boolean show)
    {
        _fab.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setFabIcon(int resId)
    {
        _fab.setImageResource(resId);
    }

    public void setFabClickListener(View.OnClickListener listener)
    {
        _fab.setOnClickListener(listener);
    }

    private void updateEmptyView()
    {
        RecyclerView.Adapter adapter = _recyclerView.getAdapter();
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        boolean hasText = _emptyTitleView.length() > 0 || _emptyMessageView.length() > 0;
        _emptyView.setVisibility(empty && hasText ? View.VISIBLE : View.GONE);
    }
}
