/*
 * Opens the TV Bible purchase screen in a given mode and checks its reason text, its purchase
 * options with their prices, and what a purchase the store cancels leaves behind. setUp starts the
 * app on a TV before each test and tearDown stops it after. Clicking an option starts
 * GoogleBuyActivity, which BillingTestSupport runs, and the result of the buy is observed as a
 * broadcast rather than read from the screen.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.TvCastTestSupport;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.billing.BillingTestSupport;
import com.jalrafen.googlebilling.GoogleBuyActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvBiblePurchaseActivityTest
{
    @After
    public void tearDown()
    {
        AppStart.stop();
    }

    @Before
    public void setUp() throws Exception
    {
        TvCastTestSupport.startOnTv();
    }

    /**
     * Passes the mode as ARGS_MODE; the screen decides from it whether it can show anything.
     */
    private static TvBiblePurchaseActivity open(String mode)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvBiblePurchaseActivity.class)
                .putExtra(TvBiblePurchaseActivity.ARGS_MODE, mode);
        return AppStart.open(TvBiblePurchaseActivity.class, intent).get();
    }

    /** Each option as "title | price". */
    private static List<String> options(RecyclerView list)
    {
        // Measuring and laying out at 1280 by 720 binds the rows that fit in that area; only those
        // rows are read, so a list longer than the area would come back short.
        List<String> rows = new ArrayList<>();
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 720);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_bible_purchase_option_title_text_view)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tv_bible_purchase_option_price_text_view)).getText());
        }
        return rows;
    }

    @Test
    public void theBibleAudioIsOfferedAndABuyTheStoreDoesNotPayLeavesItUnowned() throws Exception
    {
        TvBiblePurchaseActivity purchase = open(TvBiblePurchaseActivity.MODE_AUDIO);
        RecyclerView list = purchase.findViewById(R.id.tv_bible_purchase_options_recycler_view);

        assertEquals(purchase.getString(R.string.tv_purchase_need_audio),
                ((TextView) purchase.findViewById(R.id.tv_bible_purchase_reason_text_view)).getText().toString());
        // The options load asynchronously; exactly three are awaited before the rows are read.
        waitFor("the options", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals(List.of("Complete Bible audio | $6.99", "Old Testament audio | $4.99", "New Testament audio | $3.99"), options(list));

        // The recorder is created before the click so that it is already listening when the cancel
        // notification is sent.
        BillingTestSupport.Broadcasts broadcasts = new BillingTestSupport.Broadcasts("BillingPurchaseCanceledNotification");
        list.getChildAt(0).performClick();
        // nextStarted takes the buy screen that the click asked for, and runBuyScreen runs it to
        // its end.
        BillingTestSupport.runBuyScreen(Screens.nextStarted(GoogleBuyActivity.class));
        waitFor("the canceled purchase", () -> broadcasts.has("BillingPurchaseCanceledNotification"));

        // After the cancel the purchase screen stays open and "audio_bible" is still not owned.
        assertFalse(purchase.isFinishing());
        assertFalse(BillingManager.manager().isOwned("audio_bible"));
    }

    @Test
    public void withoutAKnownModeTheScreenCloses()
    {
        // "video" is not a mode the screen knows, so it finishes as soon as it opens.
        assertTrue(open("video").isFinishing());
    }
}
