/*
 * Lists the store's resource categories in one ListView, with rows that mix String type headers
 * and Category items. reload rebuilds the rows at creation and on each RESOURCES_LOADED broadcast.
 * CategoryAdapter uses each row's class to pick its layout and view type and to decide whether it
 * can be tapped. Tapping a category opens ResourceListActivity filtered by that category's name.
 */
package com.jalrafen.audiobible.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.resourcelib.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The store's categories, grouped under their types in the provider's display order. A tap lists
 * the category's resources.
 */
public class ResourceStoreCategoriesActivity extends BaseActivity {

    /**
     * Holds String headers and Category rows in display order. The adapter, click listener and
     * reload all index into it.
     */
    private final List<Object> rows = new ArrayList<>();
    private CategoryAdapter adapter;
    private TextView emptyTextView;
    private LocalBroadcastReceiver localBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_store_categories);
        setTitle(R.string.resource_store_categories);
        setDisplayHomeAsUpEnabled(true);
        setGAScreenName("Resource Store Categories");

        emptyTextView = findViewById(R.id.resource_categories_empty_text_view);
        adapter = new CategoryAdapter();
        final ListView listView = findViewById(R.id.resource_categories_list_view);
        listView.setAdapter(adapter);
        // Headers are already disabled by isEnabled; the instanceof check guards the cast.
        listView.setOnItemClickListener((parent, view, index, id) -> {
            if (rows.get(index) instanceof Category) {
                showCategory((Category) rows.get(index));
            }
        });

        localBroadcastReceiver = new LocalBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver,
                new IntentFilter(ResourceManager.ResourceManagerEventSync.RESOURCES_LOADED));
        reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        }
    }

    /**
     * One row per category, with a header row before each named type.
     */
    private void reload() {
        rows.clear();
        final ResourceManager resourceManager = ResourceManager.manager();
        if (resourceManager != null && resourceManager.isProviderAvailable()) {
            final Map<String, List<Category>> grouped = resourceManager.getResourceCategoriesGroupedByType();
            // Types come in the order ResourceManager gives for this grouping. A type with an
            // empty name gets no header, so its categories follow the previous group directly.
            for (String type : resourceManager.getResourceCategoryTypeDisplayOrder(grouped)) {
                if (!type.isEmpty()) {
                    rows.add(type);
                }
                rows.addAll(grouped.get(type));
            }
        }
        adapter.notifyDataSetChanged();
        emptyTextView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showCategory(Category category) {
        final Intent intent = new Intent(this, ResourceListActivity.class);
        intent.putExtra(ResourceListActivity.TITLE, category.getName());
        intent.putExtra(ResourceListActivity.RESOURCE_FILTER_TYPE, "category");
        // Uses the "category" filter type, which ResourceListActivity maps to
        // getResourcesForCategory; the category name is both the title and the filter.
        intent.putExtra(ResourceListActivity.RESOURCE_FILTER, category.getName());
        startActivity(intent);
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    }

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make the ListView recycle a view only into a row of the same kind: 0
            // for categories, 1 for headers.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof Category ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows ignore taps and are drawn as not selectable.
            return rows.get(position) instanceof Category;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Object row = rows.get(position);
            final boolean isCategory = row instanceof Category;
            // A recycled convertView comes from a row of the same view type, so it already has the
            // layout that isCategory selects.
            final View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                    .inflate(isCategory ? R.layout.resource_category_item : R.layout.list_section_header, parent, false);
            if (isCategory) {
                ((TextView) view.findViewById(R.id.resource_category_name_text_view)).setText(((Category) row).getName());
            } else {
                ((TextView) view.findViewById(R.id.list_section_header_text_view)).setText((String) row);
            }
            return view;
        }
    }
}
