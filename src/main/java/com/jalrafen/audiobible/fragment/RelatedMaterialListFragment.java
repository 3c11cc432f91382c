/*
 * Shows a "text_list" study page. The entry titles are copied in order into a plain ArrayAdapter,
 * so a tapped row's position indexes the same entry in the list read from the file. That entry is
 * passed to open in the base class.
 */
package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrafen.audiobible.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A "text_list" study page: the titles of its entries; tapping one opens it.
 */
public class RelatedMaterialListFragment extends RelatedMaterialFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final List<ListItem> entries = readListItems();

        // The list of titles is built in the same order as entries, which is what lets the click
        // listener map a position back to an entry.
        List<String> titles = new ArrayList<>();
        for (ListItem item : entries) {
            titles.add(item.title);
        }

        ListView listView = view.findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener((parent, v, position, id) -> open(entries.get(position)));
    }
}
