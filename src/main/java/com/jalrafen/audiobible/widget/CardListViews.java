/*
 * Wraps the views of a card list found in a root view and keeps an empty-state panel in step with
 * the adapter. setAdapter moves one data observer from the old adapter to the new one. Each change
 * the observer reports re-evaluates the panel, as does setEmptyListText. The panel is visible only
 * when the list has no items and a title or message is set. release unregisters the observer and
 * drops the RecyclerView; after that, getAdapter returns null and the panel is no longer updated.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalrafen.audiobible.R;

/**
 * The views of a list of cards (activity_card_list, fragment_card_list): a RecyclerView in a
 * vertical list, a title and message shown while the list is empty, and an optional floating
 * action button.
 */
public class CardListViews
{
    /**
     * Not final because release sets it to null.
     */
    private RecyclerView _recyclerView;
    private final View _emptyView;
    private final TextView _emptyTitleView;
    private final TextView _emptyMessageView;
    private final FloatingActionButton _fab;

    /**
     * Recomputes the panel on full changes, insertions and removals; item changes and moves leave
     * the count alone, so they are not watched.
     */
    private final RecyclerView.AdapterDataObserver _emptyObserver = new RecyclerView.AdapterDataObserver()
    {
        @Override public void onChanged()                                   { updateEmptyView(); }
        @Override public void onItemRangeInserted(int start, int count)     { updateEmptyView(); }
        @Override public void onItemRangeRemoved(int start, int count)      { updateEmptyView(); }
    };

    public CardListViews(View root, Context context)
    {
        _recyclerView = root.findViewById(R.id.recycler_view);
        _recyclerView.setLayoutManager(new LinearLayoutManager(context));
        _emptyView = root.findViewById(R.id.empty_view);
        _emptyTitleView = root.findViewById(R.id.empty_title);
        _emptyMessageView = root.findViewById(R.id.empty_message);
        _fab = root.findViewById(R.id.fab);
    }

    /** Null once released. */
    public RecyclerView getRecyclerView()
    {
        return _recyclerView;
    }

    public RecyclerView.Adapter getAdapter()
    {
        return _recyclerView != null ? _recyclerView.getAdapter() : null;
    }

    public void setAdapter(RecyclerView.Adapter adapter)
    {
        // Unregisters from the old adapter first so it no longer drives this panel and the
        // observer is never registered twice.
        RecyclerView.Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(_emptyObserver);
        }
        // Must not be called after release, since the RecyclerView is then null.
        _recyclerView.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(_emptyObserver);
        }
        // Updates at once, because registering an observer does not report the current item count.
        updateEmptyView();
    }

    /** The title and message shown in place of the list while it has no items. */
    public void setEmptyListText(String title, String message)
    {
        _emptyTitleView.setText(title);
        _emptyMessageView.setText(message);
        // Text set on a list that is already empty can show the panel straight away.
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

    /** Stops watching the adapter and lets the RecyclerView go, when its view is destroyed. */
    public void release()
    {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(_emptyObserver);
        }
        // Dropping the reference lets the destroyed view be collected; later observer calls return
        // early.
        _recyclerView = null;
    }

    private void updateEmptyView()
    {
        if (_recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = _recyclerView.getAdapter();
        // Example: an adapter with 0 items and a title set shows the panel; with 0 items but both
        // texts empty, it stays hidden.
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        boolean hasText = _emptyTitleView.length() > 0 || _emptyMessageView.length() > 0;
        _emptyView.setVisibility(empty && hasText ? View.VISIBLE : View.GONE);
    }
}
