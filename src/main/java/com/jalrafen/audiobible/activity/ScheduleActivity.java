/*
 * Shows a schedule feed as a list: the activity takes the feed and its display name from the
 * launching intent, then hosts one ItemsListFragment configured for the SCHEDULE feed type.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.fragment.ItemsListAbsFragment;
import com.jalrafen.audiobible.fragment.ItemsListFragment;

/**
 * One schedule: the entries of a schedule feed with their start times.
 */
public class ScheduleActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_generic_fragment);
        setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("scheduleFeedName"));

        String feed = getIntent().getStringExtra("scheduleFeed");
        // A recreated screen has saved state, so it builds no second fragment here and only the
        // first creation adds one. An intent without the feed extra leaves the screen with no
        // list.
        if (savedInstanceState == null && feed != null) {
            ItemsListFragment fragment = new ItemsListFragment();
            Bundle args = new Bundle();
            args.putString(ItemsListAbsFragment.ARGS_FEED, feed);
            args.putSerializable(ItemsListAbsFragment.ARGS_FEED_TYPE, FeedType.SCHEDULE);
            fragment.setArguments(args);
            push(fragment, "", false);
        }
    }
}
