package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalrafen.audiobible.R;

/**
 * A fragment that shows a list of cards (fragment_card_list): a RecyclerView, a title and message
 * shown while the list is empty, and an optional floating action button.
 */
public abstract class CardListFragment extends Fragment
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_card_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        _recyclerView = view.findViewById(R.id.recycler_view);
        _recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        _emptyView = view.findViewById(R.id.empty_view);
        _emptyTitleView = view.findViewById(R.id.empty_title);
        _emptyMessageView = view.findViewById(R.id.empty_message);
        _fab = view.findViewById(R.id.fab);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(_emptyObserver);
        }
        _recyclerView = null;
    }

    public RecyclerView getRecyclerView()
    {
        return _recyclerView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager)
    {
        _recyclerView.setLayoutManager(layoutManager);
    }

    public RecyclerView.Adapter getAdapter()
    {
        return _recyclerView != null ? _recyclerView.getAdapter() : null;
    }

    protected void setAdapter(RecyclerView.Adapter adapter)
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

    /** The button opens no menu of its own, so there is nothing to close here. */
    public void closeFabMenu()
    {
    }

    private void updateEmptyView()
    {
        if (_recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = _recyclerView.getAdapter();
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        boolean hasText = _emptyTitleView.length() > 0 || _emptyMessageView.length() > 0;
        _emptyView.setVisibility(empty && hasText ? View.VISIBLE : View.GONE);
    }
}
