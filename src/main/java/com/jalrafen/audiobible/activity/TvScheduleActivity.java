/*
 * Reads a category FeedItem from the intent, picks a Parser through ParserFactory by feed type and
 * parses the category's URL. The listener hides the progress bar and then shows either the items
 * in a ScheduleAdapter or a message. The parser is kept in a field so onDestroy can cancel it.
 * Each row shows the item's date in the default locale's medium-date, short-time format, then its
 * name and an optional summary.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One schedule on a TV: the entries of the chosen schedule category's feed (extra
 * "scheduleCategory"), each with its start time. Without a category the screen closes.
 */
public class TvScheduleActivity extends TvActivity
{
    /**
     * The intent extra key. Its value is read as a Parcelable FeedItem.
     */
    public static final String SCHEDULE_CATEGORY = "scheduleCategory";

    private Parser _parser;
    private ProgressBar _progressBar;
    private TextView _messageTextView;
    private RecyclerView _recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FeedItem category = getIntent().getParcelableExtra(SCHEDULE_CATEGORY);
        // A missing category or one without a URL closes the screen before any layout is inflated
        // or parser created.
        if (category == null || category.getURL() == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_tv_schedule);
        setGAScreenName("TV Schedule");

        TextView titleTextView = findViewById(R.id.tv_schedule_title_text_view);
        titleTextView.setText(category.getName());
        _progressBar = findViewById(R.id.tv_schedule_progress_bar);
        _messageTextView = findViewById(R.id.tv_schedule_message_text_view);
        _recyclerView = findViewById(R.id.tv_schedule_recycler_view);
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // SCHEDULE is the default. Only a CategoryItem that declares a sub-item type other than
        // UNKNOWN overrides it, so a plain FeedItem, or a CategoryItem with UNKNOWN, is parsed as
        // SCHEDULE.
        FeedType type = FeedType.SCHEDULE;
        if (category instanceof CategoryItem && ((CategoryItem) category).getSubCategoryItemsType() != FeedType.UNKNOWN) {
            type = ((CategoryItem) category).getSubCategoryItemsType();
        }

        _parser = ParserFactory.create(type);
        _parser.parse(category.getURL(), new Parser.ParserListener()
        {
            @Override
            public void onCompletion(Parser parser, ArrayList<FeedItem> items, boolean cached)
            {
                _progressBar.setVisibility(View.GONE);
                // An empty result shows the message and leaves the list without an adapter.
                if (items.isEmpty()) {
                    showMessage(getString(R.string.tv_schedule_empty));
                } else {
                    _recyclerView.setAdapter(new ScheduleAdapter(items));
                    // Focus moves to the list so the remote's D-pad lands on the entries.
                    _recyclerView.requestFocus();
                }
            }

            @Override
            public void onError(Parser parser, String error)
            {
                _progressBar.setVisibility(View.GONE);
                // The parser's error text is not shown; a fixed message takes its place.
                showMessage(getString(R.string.tv_schedule_unavailable));
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // _parser is still null when onCreate returned early through the finish path.
        if (_parser != null) {
            _parser.cancel();
        }
        super.onDestroy();
    }

    private void showMessage(String message)
    {
        _messageTextView.setText(message);
        _messageTextView.setVisibility(View.VISIBLE);
    }

    private static class ScheduleAdapter extends RecyclerView.Adapter<ScheduleViewHolder>
    {
        private final List<FeedItem> _items;
        /**
         * One formatter per adapter, reused by every bind.
         */
        private final DateFormat _dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        ScheduleAdapter(List<FeedItem> items)
        {
            _items = items;
        }

        @NonNull
        @Override
        public ScheduleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new ScheduleViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tv_schedule_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ScheduleViewHolder holder, int position)
        {
            FeedItem item = _items.get(position);
            // A missing date sets "" so a recycled row does not keep the previous item's time.
            holder.timeTextView.setText(item.getPubDate() != null ? _dateFormat.format(item.getPubDate()) : "");
            holder.nameTextView.setText(item.getName());
            holder.summaryTextView.setText(item.getSummary());
            // Visibility is set on every bind because holders are recycled. A null or empty
            // summary is hidden so the row leaves no blank line.
            holder.summaryTextView.setVisibility(item.getSummary() != null && !item.getSummary().isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount()
        {
            // Counts the list given to the constructor, so it matches what onBindViewHolder
            // indexes into.
            return _items.size();
        }
    }

    /**
     * Looks up the three text views once per row view instead of on every bind.
     */
    private static class ScheduleViewHolder extends RecyclerView.ViewHolder
    {
        final TextView timeTextView;
        final TextView nameTextView;
        final TextView summaryTextView;

        ScheduleViewHolder(View itemView)
        {
            super(itemView);
            timeTextView = itemView.findViewById(R.id.tv_schedule_item_time_text_view);
            nameTextView = itemView.findViewById(R.id.tv_schedule_item_name_text_view);
            summaryTextView = itemView.findViewById(R.id.tv_schedule_item_summary_text_view);
        }
    }
}
