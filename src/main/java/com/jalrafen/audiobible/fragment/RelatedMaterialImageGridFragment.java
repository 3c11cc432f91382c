/*
 * Shows an "image_grid" study page. It reads the entries once through the base class's
 * readListItems and shows a thumbnail and title for each in a GridView. A tap passes the entry to
 * open, which pushes it onto the study container. Thumbnails are decoded from the entry's file in
 * getView, at a power-of-two reduced size chosen from the image's dimensions.
 */
package com.jalrafen.audiobible.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrafen.audiobible.R;

import java.util.List;

/**
 * An "image_grid" study page: a thumbnail and title per entry; tapping one opens it.
 */
public class RelatedMaterialImageGridFragment extends RelatedMaterialFragment
{
    /**
     * The sample size is doubled only while both sides, after the next halving, would still be at
     * least this many pixels.
     */
    private static final int THUMBNAIL_SIZE = 256;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_related_material_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // This same list backs the adapter and the click listener, so a grid position indexes the
        // entry that was tapped.
        final List<ListItem> entries = readListItems();
        GridView gridView = view.findViewById(R.id.related_material_grid_view);
        gridView.setAdapter(new GridAdapter(entries));
        gridView.setOnItemClickListener((parent, v, position, id) -> open(entries.get(position)));
    }

    private static Bitmap loadThumbnail(String file)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's dimensions into outWidth and outHeight, without
        // decoding any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);

        int sample = 1;
        // For example, a 1000×800 image halves to 500×400, which is at least 256 on both sides, so
        // sample becomes 2. The next halving gives 250, which is below 256, so the image is
        // decoded at 500×400.
        while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE) {
            sample *= 2;
        }

        // Fresh options leave inJustDecodeBounds false, so this second decode returns the scaled
        // bitmap.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file, options);
    }

    private class GridAdapter extends BaseAdapter
    {
        private final List<ListItem> _items;

        GridAdapter(List<ListItem> items)
        {
            _items = items;
        }

        @Override public int getCount() { return _items.size(); }
        @Override public Object getItem(int position) { return _items.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled cell is reused when the grid offers one; otherwise a new one is inflated.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.related_material_grid_item, parent, false);
            ListItem item = _items.get(position);
            ((ImageView) view.findViewById(R.id.related_material_grid_item_image_view)).setImageBitmap(loadThumbnail(item.file));
            ((TextView) view.findViewById(R.id.related_material_grid_item_title_text_view)).setText(item.title);
            return view;
        }
    }
}
