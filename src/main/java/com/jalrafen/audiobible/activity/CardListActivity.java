package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.CardListViews;
import com.jalrafen.audiobible.widget.Snackbar;

/**
 * A screen that shows a list of cards (activity_card_list): a toolbar over a RecyclerView, a title
 * and message shown while the list is empty, and an optional floating action button. Subclasses
 * hand in the adapter, and may replace the vertical list layout.
 */
public class CardListActivity extends BaseActivity
{
    private CardListViews _views;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card_list);

        _views = new CardListViews(getWindow().getDecorView(), this);
    }

    public RecyclerView getRecyclerView()
    {
        return _views.getRecyclerView();
    }

    public RecyclerView.LayoutManager getLayoutManager()
    {
        return _views.getRecyclerView().getLayoutManager();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager)
    {
        _views.getRecyclerView().setLayoutManager(layoutManager);
    }

    public RecyclerView.Adapter getAdapter()
    {
        return _views.getAdapter();
    }

    public void setAdapter(RecyclerView.Adapter adapter)
    {
        _views.setAdapter(adapter);
    }

    /** The title and message shown in place of the list while it has no items. */
    public void setEmptyListText(String title, String message)
    {
        _views.setEmptyListText(title, message);
    }

    public void showFab(boolean show)
    {
        _views.showFab(show);
    }

    /**
     * Takes the item off the list at once and puts it back at its place if the snackbar's Undo is
     * pressed; remove runs once the snackbar goes away without Undo.
     */
    protected <T> void removeWithUndo(AnimatedRecyclerViewAdapter<T, ?> adapter, T item, int position, String message, Runnable remove)
    {
        adapter.removeItem(position);

        Snackbar.show(getRecyclerView(), message, getString(R.string.undo), undo -> {
            if (undo) {
                adapter.insertItem(item, position);
            }
            else {
                remove.run();
            }
        });
    }
}
