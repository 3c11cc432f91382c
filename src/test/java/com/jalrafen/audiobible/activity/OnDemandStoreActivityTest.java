/*
 * Exercises the on-demand store on a launched app with the stub catalog loaded and prices fetched:
 * the store rows, the live row, the empty My Content tab, search, a free series that plays through
 * an exchanged link, and a rent attempt that ends in a cancelled purchase. Helpers pick a tab's
 * fragment from the pager, lay a RecyclerView out so its rows exist as children, and open a series
 * by id.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.MenuTestSupport;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.billing.BillingTestSupport;
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog;
import com.jalrafen.audiobible.fragment.OnDemandMyContentFragment;
import com.jalrafen.audiobible.fragment.OnDemandSearchFragment;
import com.jalrafen.audiobible.fragment.OnDemandStoreFragment;
import com.jalrafen.googlebilling.GoogleBuyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnDemandStoreActivityTest
{
    /**
     * Prices are awaited here because the series screen shows them on its buy and rent buttons.
     */
    @Before
    public void setUp() throws Exception
    {
        AppStart.launch(AppStart.launcherIntent());
        MenuTestSupport.loadOnDemandCatalog();
        MainLooper.waitFor(() -> BillingManager.manager().arePricesLoaded());
    }

    @After
    public void tearDown()
    {
        AppStart.stop();
    }

    /**
     * Moves the pager to a tab and returns the first attached fragment of the wanted type, failing
     * the test when none is found.
     */
    private static <T extends Fragment> T tab(OnDemandStoreActivity activity, int index, Class<T> type)
    {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(index);
        // Idling lets the pager attach the page's fragment before the fragment manager is
        // searched.
        MainLooper.idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
        {
            if (type.isInstance(fragment))
            {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Measures and lays out the list at 1080 by 20000 pixels; without a layout the list has no
     * child views for getChildAt, and the large height makes room for every row.
     */
    private static RecyclerView laidOut(RecyclerView list)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /**
     * Opens the series screen for an id and idles so its content is bound before the test reads
     * it.
     */
    private static OnDemandSeriesActivity series(int id)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnDemandSeriesActivity.class);
        intent.putExtra(OnDemandSeriesActivity.ON_DEMAND_SERIES_ID, id);
        OnDemandSeriesActivity activity = Screens.open(OnDemandSeriesActivity.class, intent);
        MainLooper.idle();
        return activity;
    }

    @Test
    public void theStoreShowsItsRowsAndOpensTheFeaturedSeries()
    {
        OnDemandStoreActivity activity = Screens.open(OnDemandStoreActivity.class, null);
        Screens.assertTabsReadOnTheBar(activity.findViewById(R.id.tabs));
        RecyclerView rows = laidOut(tab(activity, 0, OnDemandStoreFragment.class).requireView().findViewById(R.id.recycler_view));

        // The stub catalog gives the store five rows.
        assertEquals(5, rows.getAdapter().getItemCount());
        // Row 1 holds the series cards, in its own horizontal list that must be laid out
        // separately.
        RecyclerView series = laidOut(rows.getChildAt(1).findViewById(R.id.recycler_view));
        assertEquals("Series", ((TextView) rows.getChildAt(1).findViewById(R.id.text_view)).getText().toString());
        // Nothing has been bought or rented, so the second series card shows the buy-or-rent
        // label.
        assertEquals(2, series.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.on_demand_buy_or_rent),
                ((TextView) series.getChildAt(1).findViewById(R.id.purchase_status_text_view)).getText().toString());

        // Tapping row 0, the featured entry, opens the series screen for id 101.
        rows.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnDemandSeriesActivity.class.getName(), intent.getComponent().getClassName());
        // The id is read back by its literal extra key.
        assertEquals(101, intent.getIntExtra("ondemandSeriesId", -1));
    }

    @Test
    public void aLiveSeriesPlaysAtOnce()
    {
        OnDemandStoreActivity activity = Screens.open(OnDemandStoreActivity.class, null);
        RecyclerView rows = laidOut(tab(activity, 0, OnDemandStoreFragment.class).requireView().findViewById(R.id.recycler_view));

        // The first card of row 2 is a live series, which goes straight to the player instead of a
        // series screen.
        laidOut(rows.getChildAt(2).findViewById(R.id.recycler_view)).getChildAt(0).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://content.vendor.example/media/live.m3u", intent.getStringExtra("audioURL"));
        assertEquals("Sunday Live", intent.getStringExtra("mediaTitle"));
    }

    @Test
    public void myContentHasNothingWhileNothingIsPaid()
    {
        OnDemandStoreActivity activity = Screens.open(OnDemandStoreActivity.class, null);
        // Tab 1 is My Content; with no purchases its empty message shows and its list is gone.
        View tab = tab(activity, 1, OnDemandMyContentFragment.class).requireView();

        assertEquals(View.VISIBLE, tab.findViewById(R.id.no_purchases_text_view).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.recycler_view).getVisibility());
    }

    @Test
    public void searchFindsASeriesAndOpensIt()
    {
        OnDemandStoreActivity activity = Screens.open(OnDemandStoreActivity.class, null);
        View tab = tab(activity, 2, OnDemandSearchFragment.class).requireView();
        RecyclerView results = tab.findViewById(R.id.recycler_view);

        ((EditText) tab.findViewById(R.id.edit_text)).setText("psalms");
        MainLooper.waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1);

        laidOut(results).getChildAt(0).performClick();
        // The single result for the query is series 102.
        assertEquals(102, shadowOf(activity).getNextStartedActivity().getIntExtra("ondemandSeriesId", -1));
    }

    @Test
    public void aFreeEpisodePlaysThroughTheExchangedLink()
    {
        OnDemandSeriesActivity activity = series(101);
        assertEquals("Gospel Walk", activity.getTitle().toString());
        // Series 101 is free, so no buy or rent buttons are shown.
        assertEquals(View.GONE, activity.findViewById(R.id.buttons_container).getVisibility());

        laidOut(activity.findViewById(R.id.recycler_view)).getChildAt(0).performClick();

        // The player is started only once the protected link comes back with its query added, so
        // the test waits for the start instead of reading it at once.
        Intent intent = Screens.waitForStart();
        assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("videoURL").startsWith("https://content.vendor.example/protected/ondemand/gospel-walk-1.wav?fsx="));
        assertEquals("https://content.vendor.example/media/video-welcome.vtt", intent.getStringExtra("captionsFileURL"));
    }

    @Test
    public void buyingOrRentingASeriesEndsUnpaid() throws Exception
    {
        // Records the two billing notifications so the test can see which one arrives.
        BillingTestSupport.Broadcasts broadcasts = new BillingTestSupport.Broadcasts("BillingPurchaseCanceledNotification", "BillingProductPurchasedNotification");
        OnDemandSeriesActivity activity = series(102);
        Button buy = activity.findViewById(R.id.buy_button);
        Button rent = activity.findViewById(R.id.rent_button);
        // Both prices come from the billing data loaded in setUp.
        assertEquals(activity.getString(R.string.buy_string) + " $9.99", buy.getText().toString());
        assertEquals(activity.getString(R.string.rent_string) + " $2.99", rent.getText().toString());

        rent.performClick();
        Intent buyIntent = Screens.waitForStart();
        assertEquals(GoogleBuyActivity.class.getName(), buyIntent.getComponent().getClassName());
        // The buy screen is run to its end, and the outcome the test expects is a cancelled
        // purchase.
        BillingTestSupport.runBuyScreen(buyIntent);

        // The cancel notification arrives asynchronously, so the test waits for it before checking
        // that no purchase was reported.
        MainLooper.waitFor(() -> broadcasts.has("BillingPurchaseCanceledNotification"));
        assertFalse(broadcasts.has("BillingProductPurchasedNotification"));
        assertFalse(OnDemandCatalog.INSTANCE.getSeries(102).isRented());
        // The series stays unrented, so its buy and rent buttons remain visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttons_container).getVisibility());
        assertNotNull(StubServerRule.lastRequest("/api/categories"));
    }
}
