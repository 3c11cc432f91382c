/*
 * Exercises the resource store screens on the app started by BillingTestSupport: the catalog list,
 * related content for a Bible position, the categories list, item details with download or
 * purchase, and promo code entry. setUp waits until ResourceManager holds three resources and both
 * paid SKUs have prices, so every screen opened afterwards shows settled texts. Rows are read by
 * flattening each row's visible TextViews into one string. List clicks start further screens,
 * whose intents are picked with Screens.nextStarted and opened by hand. Ownership is checked
 * through BillingManager, and with the default store a purchase ends canceled.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.MainLooper.idle;
import static com.jalrafen.audiobible.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.billing.BillingTestSupport;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.billing.Product;
import com.jalrafen.googlebilling.GoogleBuyActivity;
import com.jalrafen.resourcelib.ExternalResource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResourceStoreActivityTest
{
    /**
     * Set in setUp; every test reads resources through it.
     */
    private ResourceManager _resources;

    @Before
    public void setUp() throws Exception
    {
        BillingTestSupport.startApp();
        _resources = ResourceManager.manager();
        // Example: three resources loaded but only one SKU priced keeps waiting, and a blank
        // purchase price also counts as not yet priced.
        waitFor(() -> _resources.getAllResources().length == 3 && priced("store.commentary_john") && priced("store.psalms_readings"));
    }

    private static boolean priced(String sku)
    {
        Product product = BillingManager.manager().getItem(sku);
        // An unknown SKU gives null here, which also counts as not priced.
        return product != null && !product.getPurchasePrice().isEmpty();
    }

    @After
    public void tearDown()
    {
        // Runs after every test, so the next setUp starts the app anew.
        AppStart.stop();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent)
    {
        return AppStart.open(screen, intent).get();
    }

    /** Each row's visible texts, joined with " | ". */
    private static List<String> rows(Activity activity, int listId)
    {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // getView with a null convertView builds a fresh row view for each index.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String texts(View view)
    {
        if (view instanceof TextView)
        {
            // A hidden TextView contributes nothing, so hidden fields drop out; this is why the
            // promo selection rows show only title and author.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder text = new StringBuilder();
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        // Children are visited in layout order, and empty results are skipped so separators never
        // double: title, "" and price give "title | price".
        for (int i = 0; i < group.getChildCount(); i++)
        {
            String child = texts(group.getChildAt(i));
            if (!child.isEmpty())
            {
                text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }

    private static void click(Activity activity, int listId, int row)
    {
        ListView list = activity.findViewById(listId);
        // The row index is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private ResourceStoreItemDetailsActivity details(String resourceID)
    {
        Intent intent = new Intent().putExtra(ResourceStoreItemDetailsActivity.RESOURCE_ID, resourceID);
        return open(ResourceStoreItemDetailsActivity.class, intent);
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theStoreListsTheCatalogWithPricesAndLeadsToTheCategories()
    {
        ResourceStoreActivity store = open(ResourceStoreActivity.class, new Intent());

        // A free item shows "Free" where paid items show a price.
        assertEquals(List.of("Commentary on John | by Study team | $2.99", "Psalm 23 study notes | by Study team | Free",
                "Psalms read aloud | by Reading team | $1.99"), rows(store, R.id.resource_list_view));

        store.findViewById(R.id.resource_list_categories_button).performClick();
        assertNotNull(Screens.nextStarted(ResourceStoreCategoriesActivity.class));
    }

    @Test
    public void relatedContentShowsTheResourcesLinkedToThePosition()
    {
        // With the related-only flag set, only resources linked to the given position are listed;
        // here that is the Psalm 23 notes alone.
        Intent intent = new Intent().putExtra(ResourceStoreActivity.BIBLE_POSITION, new BiblePosition(18, 22, 1))
                .putExtra(ResourceStoreActivity.SHOW_RELATED_CONTENT_ONLY, true);
        ResourceStoreActivity store = open(ResourceStoreActivity.class, intent);

        assertEquals(List.of("Psalm 23 study notes | by Study team | Free"), rows(store, R.id.resource_list_view));
    }

    @Test
    public void aCategoryListsItsResources()
    {
        ResourceStoreCategoriesActivity categories = open(ResourceStoreCategoriesActivity.class, new Intent());
        assertEquals(List.of("Audio readings", "Commentaries", "Gospels", "Psalms", "Study notes"), rows(categories, R.id.resource_categories_list_view));

        // Index 3 in the categories list above is "Psalms".
        click(categories, R.id.resource_categories_list_view, 3);
        Intent listIntent = Screens.nextStarted(ResourceListActivity.class);
        // The intent started by the click is opened by hand, so the list screen receives the
        // category that was chosen.
        ResourceListActivity list = open(ResourceListActivity.class, listIntent);

        assertEquals("Psalms", list.getTitle().toString());
        assertEquals(List.of("Psalm 23 study notes | by Study team | Free", "Psalms read aloud | by Reading team | $1.99"),
                rows(list, R.id.resource_list_view));
        // Row 1 of the Psalms list is the read-aloud item; its details intent carries the resource
        // ID, not the store SKU.
        click(list, R.id.resource_list_view, 1);
        Intent detailsIntent = Screens.nextStarted(ResourceStoreItemDetailsActivity.class);
        assertEquals("psalms-readings", detailsIntent.getStringExtra(ResourceStoreItemDetailsActivity.RESOURCE_ID));
    }

    @Test
    public void aFreeItemDownloadsWithProgress() throws Exception
    {
        ResourceStoreItemDetailsActivity details = details("psalm23-study");
        Button action = details.findViewById(R.id.resource_details_action_button);
        assertEquals("Psalm 23 study notes", text(details, R.id.resource_details_title_text_view));
        assertEquals("Free", text(details, R.id.resource_details_status_text_view));
        assertEquals("Download", action.getText().toString());

        action.performClick();
        // The download runs asynchronously; the status text changes to "Downloaded" when it ends.
        waitFor(() -> text(details, R.id.resource_details_status_text_view).equals("Downloaded"));

        ExternalResource resource = _resources.getResourceFromId("psalm23-study");
        // Reads the file at the content's local path to prove its bytes were written, not only
        // that the status changed.
        String downloaded = new String(Files.readAllBytes(new File(resource.getContent().getLocalFilePath()).toPath()));
        assertTrue(downloaded.startsWith("Psalm 23 - study notes"));
        // After a finished download, the progress bar stands at 100 and the action button is gone.
        assertEquals(100, ((ProgressBar) details.findViewById(R.id.resource_details_progress_bar)).getProgress());
        assertEquals(View.GONE, action.getVisibility());
    }

    @Test
    public void aPaidItemIsNotDownloadedWithoutItsPurchase()
    {
        ExternalResource resource = _resources.getResourceFromId("john-commentary");
        // A one-element array lets the anonymous callback store the code; 0 means no error has
        // arrived yet.
        int[] error = {0};
        // Calls the manager directly, without the details screen, to show that the download is
        // refused while the item is not owned.
        _resources.downloadResourceContent(resource, new ManagerHelper.CallbackWithProgressAndResult<ExternalResource>()
        {
            @Override
            public void onStart(ExternalResource result)
            {
            }

            @Override
            public void onProgress(ExternalResource result, float percent)
            {
            }

            @Override
            public void onSuccess(ExternalResource result)
            {
            }

            @Override
            public void onError(int errorCode, String message)
            {
                error[0] = errorCode;
            }
        });
        waitFor(() -> error[0] != 0);

        // The refusal arrives as error code 700, and no content is stored.
        assertEquals(700, error[0]);
        assertFalse(resource.getContent().isDownloaded());
    }

    @Test
    public void aPaidItemIsBoughtThroughTheStoreAndStaysUnpaid()
    {
        ResourceStoreItemDetailsActivity details = details("john-commentary");
        Button action = details.findViewById(R.id.resource_details_action_button);
        assertEquals("Buy for $2.99", action.getText().toString());

        action.performClick();
        Intent buy = Screens.nextStarted(GoogleBuyActivity.class);
        // The buy screen receives the product's store SKU, which differs from the resource ID used
        // to open the details.
        assertEquals("store.commentary_john", buy.getStringExtra("REQUESTED_PRODUCT_SKU"));
        BillingTestSupport.runBuyScreen(buy);
        // The message view becomes visible once the purchase result reaches the details screen.
        waitFor(() -> details.findViewById(R.id.resource_details_message_text_view).getVisibility() == View.VISIBLE);

        assertTrue(text(details, R.id.resource_details_message_text_view).contains("canceled"));
        // After the cancel, the button still offers the same price and nothing is owned.
        assertEquals("Buy for $2.99", action.getText().toString());
        assertFalse(BillingManager.manager().isOwned("store.commentary_john"));
    }

    @Test
    public void aPromoCodeOffersItsSelectionAndTheRedemptionIsRefused()
    {
        // A plain Activity hosts the promo handling, so it runs without any store screen open.
        Activity host = open(Activity.class, new Intent());
        _resources.handlePromoCodeEntry("NOT-A-CODE", host);
        // An unknown code is answered only with a toast.
        waitFor(() -> "That promo code is not valid.".equals(ShadowToast.getTextOfLatestToast()));

        _resources.handlePromoCodeEntry("PSALMS2024", host);
        Intent[] selection = {null};
        // Polls nextStarted until the selection list has been started, keeping its intent in the
        // array for the next step.
        waitFor(() -> (selection[0] = Screens.nextStarted(ResourceListActivity.class)) != null);
        ResourceListActivity list = open(ResourceListActivity.class, selection[0]);

        assertEquals("Choose your free resource", list.getTitle().toString());
        // Prices are hidden in this selection list, so each row carries only title and author.
        assertEquals(List.of("Psalms read aloud | by Reading team", "Commentary on John | by Study team"), rows(list, R.id.resource_list_view));

        click(list, R.id.resource_list_view, 0);
        // Choosing a resource closes the list at once, before the redemption result arrives.
        assertTrue(list.isFinishing());
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("no redemptions left"));
        // The looper is idled after the refusal toast so that pending work runs before ownership
        // is checked.
        idle();
        assertFalse(BillingManager.manager().isOwned("store.psalms_readings"));
    }
}
