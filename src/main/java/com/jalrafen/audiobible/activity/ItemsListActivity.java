/*
 * Shows a feed as a stack of list fragments. onCreate reads the title, feed path, feed type, style
 * and readability flag from the launching intent and pushes the first fragment without animation;
 * later calls to the public push add further fragments with animation. The fragment class depends
 * on the feed type and style, and the feed path, type and readability flag reach it as arguments.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.fragment.ItemsListCategoriesFragment;
import com.jalrafen.audiobible.fragment.ItemsListFragment;
import com.jalrafen.audiobible.fragment.StackedItemsListFragment;

public class ItemsListActivity extends BaseFragmentActivity
{
    /**
     * Intent extra keys; FEED and USE_READABILITY also serve as fragment argument keys, while the
     * type is passed to the fragment under feedType.
     */
    public static final String TITLE = "title";
    public static final String FEED = "feed";
    public static final String STYLE = "style";
    public static final String USE_READABILITY = "readability";
    public static final String TYPE = "type";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {

            setContentView(R.layout.activity_generic_fragment);
            setDisplayHomeAsUpEnabled(true);

            final Intent intent = getIntent();

            setTitle(intent.getStringExtra(TITLE));

            // Only on a fresh start, so the initial fragment is not pushed again when the activity
            // is recreated.
            if (savedInstanceState == null) {

                push(intent.getStringExtra(FEED), "", (FeedType) intent.getSerializableExtra(TYPE), intent.getStringExtra(STYLE), intent.getBooleanExtra(USE_READABILITY, false), false);
            }
        }
    }

    /**
     * Passes no style, so fragments pushed this way are never the stacked variant.
     */
    public void push(String feedPath, String title, FeedType type, boolean readabilityOn)
    {
        push(feedPath, title, type, readabilityOn, true);
    }

    private void push(String feedPath, String title, FeedType type, boolean readabilityOn, boolean animate)
    {
        push(feedPath, title, type, null, readabilityOn, animate);
    }

    private void push(String feedPath, String title, FeedType type, String style, boolean readabilityOn, boolean animate)
    {
        // An empty or null feed path pushes nothing.
        if (!TextUtils.isEmpty(feedPath)) {

            final Fragment fragment = getFragment(type, style);
            final Bundle args = new Bundle();
            args.putString(FEED, feedPath);
            args.putSerializable("feedType", type);
            args.putBoolean(USE_READABILITY, readabilityOn);
            fragment.setArguments(args);
            push(fragment, title, animate);
        }
    }

    /**
     * Category feeds get the stacked fragment only when style is stacked, ignoring case, and the
     * categories fragment otherwise; non-category feeds get the plain list.
     */
    private Fragment getFragment(FeedType type, String style)
    {
        if (type.isCategoryType()) {

            if (style != null && style.equalsIgnoreCase("stacked")) {

                return new StackedItemsListFragment();
            }
            return new ItemsListCategoriesFragment();
        }

        return new ItemsListFragment();
    }
}
