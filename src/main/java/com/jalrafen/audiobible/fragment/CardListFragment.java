package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.widget.CardListViews;

/**
 * A fragment that shows a list of cards (fragment_card_list): a RecyclerView, a title and message
 * shown while the list is empty, and an optional floating action button.
 */
public abstract class CardListFragment extends Fragment
{
    private CardListViews _views;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_card_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        _views = new CardListViews(view, requireContext());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (_views != null) {
            _views.release();
        }
    }

    public RecyclerView getRecyclerView()
    {
        return _views != null ? _views.getRecyclerView() : null;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager)
    {
        _views.getRecyclerView().setLayoutManager(layoutManager);
    }

    public RecyclerView.Adapter getAdapter()
    {
        return _views != null ? _views.getAdapter() : null;
    }

    protected void setAdapter(RecyclerView.Adapter adapter)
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

    public void setFabIcon(int resId)
    {
        _views.setFabIcon(resId);
    }

    public void setFabClickListener(View.OnClickListener listener)
    {
        _views.setFabClickListener(listener);
    }

    /** The button opens no menu of its own, so there is nothing to close here. */
    public void closeFabMenu()
    {
    }
}
