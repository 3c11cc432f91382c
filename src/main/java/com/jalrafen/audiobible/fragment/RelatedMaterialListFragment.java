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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A "text_list" study page: the titles of its entries; tapping one opens it.
 */
public class RelatedMaterialListFragment extends RelatedMaterialFragment
{
    private final Logger _logger = LoggerFactory.getLogger(RelatedMaterialListFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        List<ListItem> items = new ArrayList<>();
        try {
            items = readListItems();
        }
        catch (Exception e) {
            _logger.error("Failed to read '" + getContentFile() + "'.", e);
        }

        List<String> titles = new ArrayList<>();
        for (ListItem item : items) {
            titles.add(item.title);
        }

        final List<ListItem> entries = items;
        ListView listView = view.findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener((parent, v, position, id) -> open(entries.get(position)));
    }
}
