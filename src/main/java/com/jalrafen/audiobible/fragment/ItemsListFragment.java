/*
 * Shows parsed feed items as cards in a RecyclerView and passes a tapped item to the base
 * fragment's push. createAdapter builds the nested adapter, gives it the item list and installs a
 * click callback. When a row is bound, the adapter fills in the title, a two-line publication
 * date, an optional summary and an image, and stores the FeedItem as the row view's tag. A single
 * click handler reads that tag back, finds the item's current index and calls the callback, which
 * then calls push.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;
import com.jalrafen.audiobible.util.PixelUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.FSImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The fragment provides only the adapter factory; it turns a card click into a push of the clicked
 * FeedItem.
 */
public class ItemsListFragment extends ItemsListAbsFragment implements Parser.ParserListener {

    /* ************************************************************************************************ *\
    |**                                 Protected Methods                                              **|
    \* ************************************************************************************************ */
    /** {@inheritDoc} */
    @Override protected RecyclerView.Adapter createAdapter(ArrayList<FeedItem> items) {
        // The activity is the adapter's context, so the date formats follow that context's locale
        // and time settings.
        ItemsAdapter adapter = new ItemsAdapter(getActivity());
        adapter.setItems(items);
        adapter.setOnItemClickListener((int id, int position, FeedItem item) -> {
            // The view id and position from the callback are not used; only the item is pushed.
            push(item);
        });

        return adapter;
    }

    /* ************************************************************************************************ *\
    |**                              Inner Classes and Interfaces                                      **|
    \* ************************************************************************************************ */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        /* ******************************************************** *\
        |**                      Members                           **|
        \* ******************************************************** */
        public FSImageView imageView;

        /**
         * The three text views are found once per holder, so binding does not search the view tree
         * again.
         */
        public TextView titleTextView;

        public TextView pubDateTextView;

        public TextView descriptionTextView;


        /* ******************************************************** *\
        |**                   Constructors                         **|
        \* ******************************************************** */
        /**
         * Creates a new ItemViewHolder.
         *
         * @param itemView - The item view.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);

            // These ids must exist in R.layout.card_items_list_item, the layout that
            // onCreateViewHolder inflates for every row.
            imageView = itemView.findViewById(R.id.items_list_item_card_image_view);
            titleTextView = itemView.findViewById(R.id.items_list_item_card_title_text_view);
            pubDateTextView = itemView.findViewById(R.id.items_list_item_card_pub_date_text_view);
            descriptionTextView = itemView.findViewById(R.id.items_list_item_card_description_text_view);
        }
    }

    /**
     * Binds FeedItem objects to cards and is itself the click listener for every row. It
     * identifies a row by the item stored in the view tag, not by the holder's position.
     */
    private static class ItemsAdapter extends AnimatedRecyclerViewAdapter<FeedItem, ItemViewHolder> implements View.OnClickListener {
        /* ******************************************************** *\
        |**             Interfaces and Inner Classes               **|
        \* ******************************************************** */
        /**
         *  The callback interface for receiving item click events.
         */
        public interface OnItemClickListener {
            /**
             * Handle item click.
             *
             * @param id - The identifier of the view that was clicked.
             * @param position - The position of the item that was clicked.
             * @param item - The item that was clicked.
             */
            void onItemClick(int id, int position, FeedItem item);
        }


        /* ******************************************************** *\
        |**                        Members                         **|
        \* ******************************************************** */
        /** The adapters item click listener. */
        private OnItemClickListener _listener;

        /** The layout inflater. */
        private final LayoutInflater _inflater;


        /* ******************************************************** *\
        |**                      Constructors                      **|
        \* ******************************************************** */
        /**
         * Creates a new ItemsAdapter.
         *
         * @param context - The context associated with this view.
         */
        public ItemsAdapter(Context context) {
            super(context);

            // The inflater is built once here and reused for every row that onCreateViewHolder
            // creates.
            _inflater = LayoutInflater.from(context);
        }


        /* ******************************************************** *\
        |**                    Public Methods                      **|
        \* ******************************************************** */
        /**
         * Set the adapters item click listener.
         *
         * @param listener - The OnItemClickListener.
         */
        public void setOnItemClickListener(OnItemClickListener listener) {
            // A null listener is allowed; notifyClick then ignores clicks.
            _listener = listener;
        }


        /* ********************************************************* */
        /* RecyclerView.Adapter Specifics                            */
        /* ********************************************************* */
        /** {@inheritDoc} */
        @Override public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view to the parent itself.
            View view = _inflater.inflate(R.layout.card_items_list_item, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            // All rows share this one listener; onClick finds the item from the tag that
            // onBindViewHolder sets.
            holder.itemView.setOnClickListener(this);

            return holder;
        }

        /** {@inheritDoc} */
        @Override public void onBindViewHolder(ItemViewHolder holder, int position) {
            FeedItem item = getItem(position);

            holder.titleTextView.setText(item.getName());
            // dateToString returns null when the item has no date, and setText(null) leaves the
            // field empty.
            holder.pubDateTextView.setText(dateToString(item.getPubDate()));

            String summary = item.getSummary();
            // Visibility is set on both branches because holders are recycled; a row that once hid
            // its summary must be shown again. INVISIBLE keeps the description's space in the card
            // layout.
            if (summary != null) {
                holder.descriptionTextView.setVisibility(View.VISIBLE);
                holder.descriptionTextView.setText(summary);
            }
            else {
                holder.descriptionTextView.setVisibility(View.INVISIBLE);
            }

            // The same value, 112, is used for width and height, so the image is requested as a
            // square.
            final int height = PixelUtils.fromDip(112);
            final int width = PixelUtils.fromDip(112);
            // The placeholder depends on the item's kind; for items of any other kind, 0 is passed
            // as the resource.
            holder.imageView.setImageURL(item.getImageURL(), getPlaceholderResource(item), width, height, null);

            // The tag is reset on every bind so that a recycled row reports the item it now shows,
            // not the one it showed before.
            holder.itemView.setTag(item);
        }

        /* ********************************************************* */
        /* View.OnClickListener Specifics                            */
        /* ********************************************************* */
        /** {@inheritDoc} */
        @Override public void onClick(View view) {
            // Only itemView gets this listener, so the view is a row view whose tag is always the
            // FeedItem set in onBindViewHolder.
            notifyClick(view.getId(), (FeedItem) view.getTag());
        }

        /**
         * Notifies the listener that an item was clicked.
         *
         * @param id - The identifier of the view that was clicked.
         * @param item - The item that was clicked.
         */
        private void notifyClick(int id, FeedItem item) {
            if (_listener != null) {
                // The position is looked up with indexOf when the click happens, so it reflects
                // the list as it stands at that moment.
                _listener.onItemClick(id, indexOf(item), item);
            }
        }

        /**
         * Formats the specified date as a string.
         *
         * @param date - The Date to be formatted.
         * @return The formatted date string.
         */
        private String dateToString(Date date) {
            // The date goes on the first line in the medium date format and the time goes on the
            // second line; Android's time format follows the user's 12- or 24-hour setting.
            if (date != null) {
                DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
                return dateFormat.format(date) + "\n" + timeFormat.format(date);
            }

            return null;
        }

        /**
         * Gets the image resource ID for the specified item.
         *
         * @param item - The item.
         *
         * @return The image resource ID.
         */
        private int getPlaceholderResource(FeedItem item) {
            // NewsItem is checked before MediaItem. A MediaItem that is neither AUDIO nor VIDEO,
            // or an item of any other class, keeps 0.
            int resource = 0;

            if (item instanceof NewsItem) {
                resource = R.drawable.ic_news_placeholder;
            }
            else if (item instanceof MediaItem) {
                MediaItem media = (MediaItem) item;
                if (media.getType() == MediaItem.MediaType.AUDIO) {
                    resource = R.drawable.ic_audio_placeholder;
                }
                else if (media.getType() == MediaItem.MediaType.VIDEO) {
                    resource = R.drawable.ic_video_placeholder;
                }
            }

            return resource;
        }
    }
}
