/*
 * Offers one row for each duration in the sleep_timer_minutes array, plus a last row that turns
 * the timer off. A tap sends a start or cancel intent to SleepTimerService and closes the screen.
 * The status line shows the service's remaining time rounded up to whole minutes, or a not-running
 * text.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.SleepTimerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user set the sleep timer to one of a few durations or turn it off, and shows the time
 * left on a running timer.
 */
public class SleepTimerActivity extends BaseActivity
{
    private int[] _minutes;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sleep_timer);
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.sleep_timer_title);

        // The rows below come from this array in order, so a row's position is also its index into
        // _minutes.
        _minutes = getResources().getIntArray(R.array.sleep_timer_minutes);

        List<String> options = new ArrayList<>();
        for (int minutes : _minutes) {
            // The count picks the plural form and also fills the number in the text.
            options.add(getResources().getQuantityString(R.plurals.sleep_timer_minutes_format, minutes, minutes));
        }
        options.add(getString(R.string.sleep_timer_off));

        ListView listView = findViewById(R.id.sleep_timer_list_view);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, SleepTimerService.class);
            // Positions below the array length start the timer. The extra row at index length
            // cancels it: with three durations, rows 0 to 2 start and row 3 cancels.
            if (position < _minutes.length) {
                intent.setAction(SleepTimerService.ACTION_START);
                intent.putExtra(SleepTimerService.EXTRA_MINUTES, _minutes[position]);
            }
            else {
                intent.setAction(SleepTimerService.ACTION_CANCEL);
            }
            startService(intent);
            finish();
        });

        TextView status = findViewById(R.id.sleep_timer_status_text_view);
        long remaining = SleepTimerService.getRemainingTime();
        if (remaining > 0) {
            // Rounding up keeps a running timer from showing zero: 90,000 ms becomes 1.5 and then
            // 2 minutes, and 20,000 ms becomes 1 minute.
            int minutesLeft = (int) Math.ceil(remaining / 60000.0);
            status.setText(getResources().getQuantityString(R.plurals.sleep_timer_remaining_format, minutesLeft, minutesLeft));
        }
        else {
            status.setText(R.string.sleep_timer_not_running);
        }
    }
}
