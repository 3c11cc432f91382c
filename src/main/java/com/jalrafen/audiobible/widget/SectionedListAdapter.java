/*
 * Keeps one flat list of rows, in the order sections were added: a String is a section header and
 * an ItemInfo is an item. Every adapter query branches on that row type. Header rows are disabled,
 * use the header layout and report id -1. Item rows use the item layout and their own id.
 * addSection appends rows and notifies the list.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrafen.audiobible.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter of titled sections. Each section starts with a header row (its title, not
 * clickable) followed by its items. getItem gives the ItemInfo of an item row, or the title of a
 * header row.
 */
public class SectionedListAdapter extends BaseAdapter
{
    /**
     * View type numbers must run from 0 to getViewTypeCount() - 1, so 0 and 1 for the two types
     * here.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * One row: a title, an optional subtitle and image (-1 for none), and the row id.
     */
    public static class ItemInfo
    {
        public final String title;
        public final String subtitle;
        public final int imageResId;
        public final int id;

        public ItemInfo(String title, String subtitle, int imageResId, int id)
        {
            this.title = title;
            this.subtitle = subtitle;
            this.imageResId = imageResId;
            this.id = id;
        }
    }

    /**
     * Used only to get a LayoutInflater for new rows.
     */
    private final Context _context;
    /**
     * Mixes header titles (String) and ItemInfo rows; the class of each entry decides how it is
     * drawn and whether it can be clicked.
     */
    private final List<Object> _rows = new ArrayList<>();

    public SectionedListAdapter(Context context)
    {
        _context = context;
    }

    public void addSection(String title, List<? extends ItemInfo> items)
    {
        _rows.add(title);
        // An empty item list still adds the header row on its own.
        _rows.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return _rows.size();
    }

    @Override
    public Object getItem(int position)
    {
        return _rows.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        Object row = _rows.get(position);
        // Headers have no id of their own and report -1.
        return row instanceof ItemInfo ? ((ItemInfo) row).id : -1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        return _rows.get(position) instanceof ItemInfo ? TYPE_ITEM : TYPE_HEADER;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Tells ListView to ask isEnabled per row, which is what disables header rows.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Object row = _rows.get(position);
        LayoutInflater inflater = LayoutInflater.from(_context);

        if (row instanceof ItemInfo) {
            ItemInfo info = (ItemInfo) row;
            // A convertView is reused as it is: the ListView passes back only a view of the same
            // view type, so an item row never receives a header layout.
            View view = convertView != null ? convertView : inflater.inflate(R.layout.sectioned_list_item, parent, false);

            ((TextView) view.findViewById(R.id.sectioned_list_item_title_text_view)).setText(info.title);

            TextView subtitle = view.findViewById(R.id.sectioned_list_item_subtitle_text_view);
            subtitle.setText(info.subtitle);
            // A null subtitle hides the line so the row keeps no empty gap.
            subtitle.setVisibility(info.subtitle != null ? View.VISIBLE : View.GONE);

            ImageView image = view.findViewById(R.id.sectioned_list_item_image_view);
            // -1 marks no image; a reused row must hide its image explicitly, or the previous
            // row's picture would stay.
            if (info.imageResId != -1) {
                image.setImageResource(info.imageResId);
                image.setVisibility(View.VISIBLE);
            }
            else {
                image.setVisibility(View.GONE);
            }
            return view;
        }
        else {
            // Any row that is not an ItemInfo is a String title, the only other kind addSection
            // puts in _rows.
            View view = convertView != null ? convertView : inflater.inflate(R.layout.list_section_header, parent, false);
            ((TextView) view.findViewById(R.id.list_section_header_text_view)).setText((String) row);
            return view;
        }
    }
}
