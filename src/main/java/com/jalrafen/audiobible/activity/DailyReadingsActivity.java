/*
 * Shows today's readings. onCreate puts today's date into the feed URL template and starts a
 * schedule parser with this activity as listener, with a progress view shown meanwhile.
 * onCompletion and onError both clear the parser reference, so onDestroy cancels only a parse that
 * is still running. They hide the progress view and either fill a two-line list or show a message.
 * Tapping an item turns its link into a Bible position and sends it to MainActivity.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.util.VerseUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Today's Bible readings, read from the daily readings feed for today's date (an RSS feed whose
 * items name a passage; each item's link is the passage's position as a "jump" menu action gives
 * it). Choosing one opens it in the Bible player.
 */
public class DailyReadingsActivity extends BaseActivity implements Parser.ParserListener {
    private Parser _parser;
    private View _progressView;
    private TextView _emptyView;
    private ListView _listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daily_readings);
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.daily_readings_title);
        setGAScreenName("Daily Readings");

        Date today = new Date();
        TextView dateView = findViewById(R.id.daily_readings_date_text_view);
        dateView.setText(android.text.format.DateFormat.getLongDateFormat(this).format(today));

        _progressView = findViewById(R.id.daily_readings_progress_bar);
        _emptyView = findViewById(R.id.daily_readings_empty_text_view);
        _listView = findViewById(R.id.daily_readings_list_view);
        // Items come from an adapter built over FeedItem objects, so the cast holds for every row.
        _listView.setOnItemClickListener((parent, view, position, id) -> openReading((FeedItem) parent.getItemAtPosition(position)));

        // The date is formatted as year-month-day in Locale.US, so the digits stay ASCII whatever
        // the device locale, and it fills the format placeholder in the feed URL string resource.
        String feed = String.format(getString(R.string.daily_readings_feed_url), new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today));
        _parser = ParserFactory.create(FeedType.SCHEDULE);
        _parser.parse(feed, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_parser != null) {
            _parser.cancel();
        }
    }

    @Override
    public void onCompletion(Parser parser, ArrayList<FeedItem> items, boolean cached) {
        _parser = null;
        _progressView.setVisibility(View.GONE);
        // The adapter below is still set for an empty result, so the list shows no rows while the
        // message is visible.
        if (items.isEmpty()) {
            _emptyView.setText(R.string.daily_readings_none);
            _emptyView.setVisibility(View.VISIBLE);
        }
        // ArrayAdapter fills text1 with each item's toString(), and getView adds the item's
        // summary in text2.
        _listView.setAdapter(new ArrayAdapter<FeedItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                FeedItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text2)).setText(item.getSummary());
                return view;
            }
        });
    }

    @Override
    public void onError(Parser parser, String error) {
        _parser = null;
        _progressView.setVisibility(View.GONE);
        _emptyView.setText(R.string.daily_readings_unavailable);
        _emptyView.setVisibility(View.VISIBLE);
    }

    private void openReading(FeedItem item) {
        BiblePosition position = VerseUtils.getPosition(item.getURL());
        // A link that yields no position is ignored, and nothing opens.
        if (position != null) {
            Intent intent = new Intent(this, MainActivity.class);
            // The position goes to MainActivity under the "positionStart" extra with the
            // "newPosition" action.
            intent.setAction("newPosition");
            intent.putExtra("positionStart", position);
            startActivity(intent);
        }
    }
}
