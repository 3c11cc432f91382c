/*
 * The "stacked" layout for a category feed. The base class calls createAdapter with its items.
 * Each row is a card with a fixed aspect ratio of 3, showing the item's name and, when it has an
 * image URL, its image. A tap passes the item to the inherited push.
 */
package com.jalrafen.audiobible.fragment;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.widget.AspectRatioCardView;
import com.jalrafen.audiobible.widget.FSImageView;

import java.util.ArrayList;

/**
 * The "stacked" style of a category feed: one full-width banner card per category, stacked in a
 * single column, each with its image and title.
 */
public class StackedItemsListFragment extends ItemsListAbsFragment {

    @Override
    protected RecyclerView.Adapter createAdapter(ArrayList<FeedItem> items) {
        // The adapter keeps this list itself rather than a copy.
        return new StackedAdapter(items);
    }

    private static class StackedViewHolder extends RecyclerView.ViewHolder {
        final FSImageView imageView;
        final TextView titleView;

        StackedViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.items_list_stacked_card_image_view);
            titleView = itemView.findViewById(R.id.items_list_stacked_card_text_view);
        }
    }

    private class StackedAdapter extends RecyclerView.Adapter<StackedViewHolder> {
        private final ArrayList<FeedItem> _items;

        StackedAdapter(ArrayList<FeedItem> items) {
            _items = items;
        }

        @Override
        public StackedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_items_list_stacked, parent, false);
            ((AspectRatioCardView) view).setAspectRatio(3f);
            return new StackedViewHolder(view);
        }

        @Override
        public void onBindViewHolder(StackedViewHolder holder, int position) {
            final FeedItem item = _items.get(position);
            holder.titleView.setText(item.getName());
            // The image is cleared first, so a recycled holder does not keep the previous item's
            // picture when this item has no URL.
            holder.imageView.setImageDrawable(null);
            // TextUtils.isEmpty is true for both null and an empty string, so neither is parsed as
            // a URI.
            if (!TextUtils.isEmpty(item.getImageURL())) {
                holder.imageView.setImageURI(Uri.parse(item.getImageURL()), null);
            }
            // The listener is set again on every bind and captures this item, so a reused holder
            // opens the item it now shows.
            holder.itemView.setOnClickListener(v -> push(item));
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }
    }
}
