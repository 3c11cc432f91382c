/*
 * Lets the user pick one of the log files stored in app_logs under the app's files directory from
 * a spinner in the action bar, and shows its contents in a scrolling monospace text view.
 * createAdapter lists and sorts the file names for the spinner, and LogsAdapter turns each name
 * into a readable timestamp. onItemSelected reads the chosen file and passes it through
 * highlightText, which colors error and warning blocks.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.PixelUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/** Simple activity to view the app's log files within the app */
public class LogViewerActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener
{
    private Spinner _spinner;
    private TextView _logTextView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {

            // The spinner replaces the title as a custom action bar view, with the up arrow still
            // shown.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);

            _spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
            _spinner.setAdapter(createAdapter());
            _spinner.setOnItemSelectedListener(this);
            getSupportActionBar().setCustomView(_spinner);

            int margin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            int side_margin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

            _logTextView = new TextView(this);
            _logTextView.setPadding(margin, side_margin, margin, side_margin);
            _logTextView.setTextColor(Color.BLACK);
            _logTextView.setTextSize(12);
            _logTextView.setTypeface(Typeface.MONOSPACE);

            ScrollView scroller = new ScrollView(this);
            scroller.addView(_logTextView);

            scroller.setBackgroundColor(Color.WHITE);
            setContentView(scroller);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The adapter is null when the log files could not be listed
        if (_spinner.getAdapter() != null && _spinner.getAdapter().getCount() > 0) {

            // Loads the first file directly each time the activity starts rather than waiting for
            // the spinner's selection callback; view is passed as null because onItemSelected does
            // not use it.
            onItemSelected(_spinner, null, 0, 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {

            case android.R.id.home: {

                onBackPressed();
                return true;
            }

            default: {

                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Any read failure leaves the text shown before in place.
        try {

            String logFileName = (String) parent.getAdapter().getItem(position);
            String logText = FileUtils.read(FileUtils.combine(getLogsPath(), logFileName));
            _logTextView.setText(highlightText(logText));
        }
        catch (Exception e) {

            // Ignored
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        _logTextView.setText(null);
    }

    /**
     * Splits the log into blocks at blank lines and colors a block red if it contains ERROR,
     * otherwise orange if it contains WARN, so a block with both is red. Blank-line separators go
     * back only between blocks, so two blocks are rebuilt as the same text; blank lines at the
     * very end are lost, since split drops trailing empty strings.
     */
    private CharSequence highlightText(String text)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String[] items = text.split("\n\n");
        int index = 0;
        for (String item : items) {

            SpannableString ss = new SpannableString(item);

            if (item.contains("ERROR")) {
                ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);
            }
            else if (item.contains("WARN")) {
                ss.setSpan(new ForegroundColorSpan(Color.rgb(255, 165, 0)), 0, ss.length(), 0);
            }

            builder.append(ss);

            if (index < items.length - 1) {
                builder.append("\n\n");
            }
            index += 1;
        }
        return builder;
    }

    private SpinnerAdapter createAdapter()
    {
        // Stays null when listing fails, which onStart checks before selecting.
        SpinnerAdapter adapter = null;

        try {

            String[] files = FileUtils.list(getLogsPath());
            Arrays.sort(files, SortLogsNewestFirstComparator.INSTANCE);

            if (files != null) {
                adapter = new LogsAdapter(this, files);
            }
        }
        catch (Exception e) {

            // Ignored
        }

        return adapter;
    }

    /**
     * Reverse of natural string order, so b sorts before a; for names holding a zero-padded
     * timestamp like the one LogsAdapter parses, that puts later times first.
     */
    static int sortNewestFirst(String a, String b)
    {
        return b.compareTo(a);
    }

    private String getLogsPath()
    {
        return FileUtils.combine(getFilesDir().getAbsolutePath(), "app_logs");
    }

    private static class LogsAdapter extends BaseAdapter
    {
        private final Context _context;
        private final String[] _items;

        public LogsAdapter(Context context, String[] items)
        {
            _context = context;
            _items   = items;
        }

        @Override public int    getCount()                 { return _items.length;   }
        @Override public Object getItem(int position)      { return _items[position]; }
        /**
         * Uses the position as the id.
         */
        @Override public long   getItemId(int position)    { return position;        }

        /**
         * Dropdown rows reuse getView and then take the app bar color, while the closed spinner
         * keeps the transparent background set in getView.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            TextView view = (TextView) getView(position, convertView, parent);
            view.setBackgroundColor(_context.getResources().getColor(R.color.app_bar_color));
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView result;
            // Reused views keep their padding; only new ones get 8 dp on each side.
            if (convertView instanceof TextView) {
                result = (TextView) convertView;
            }
            else {
                int padding = PixelUtils.fromDip(8);
                result = new TextView(_context);
                result.setPadding(padding, padding, padding, padding);
            }

            String file = _items[position];
            // Strips the audiobible. prefix and .log suffix, leaving the timestamp part that sdf
            // expects, then rewrites it in the month/day/year pattern of sdf1; a name that does
            // not parse is shown with only the prefix and suffix removed.
            file = file.replace("audiobible.", "").replace(".log", "");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss-SSS", Locale.US);
            SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

            try             { file = sdf1.format(sdf.parse(file)); }
            catch (Exception e) { /* Ignored */ }

            result.setText(file);
            result.setTextColor(Color.WHITE);
            result.setBackgroundColor(Color.TRANSPARENT);

            return result;
        }
    }
}
