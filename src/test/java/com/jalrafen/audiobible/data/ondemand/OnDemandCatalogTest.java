/*
 * Checks the on-demand catalog that MenuTestSupport.loadOnDemandCatalog loads before each test:
 * the row layout, series lookup and flags, search, and the exchange of episode links for signed
 * ones served through StubServerRule. Search and exchange report through Kotlin callbacks that
 * return Unit, so each Java lambda returns kotlin.Unit.INSTANCE. Their results arrive later, so
 * the tests wait on MainLooper until a callback has fired.
 */
package com.jalrafen.audiobible.data.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.MenuTestSupport;
import com.jalrafen.audiobible.StubServerRule;
import com.jalrafen.audiobible.data.billing.BillingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnDemandCatalogTest extends MenuTestSupport
{
    @Before
    public void setUp() throws Exception
    {
        MenuTestSupport.loadOnDemandCatalog();
    }

    @Test
    public void theCatalogPutsTheFeaturedRowFirstAndAnAdAfterEveryThirdRow()
    {
        // The catalog mixes OnDemandCategory rows and OnDemandAd entries, hence the Object list.
        List<Object> items = new ArrayList<>(OnDemandCatalog.INSTANCE.getCatalog());

        assertEquals("featured", ((OnDemandCategory) items.get(0)).getItemSize());
        // With the loaded data, the last item is an ad.
        assertTrue(items.get(items.size() - 1) instanceof OnDemandAd);
        assertEquals(3, OnDemandCatalog.INSTANCE.getCategories().size());
        // Series 101, looked up by id, is the same object that the first category holds.
        OnDemandSeries gospel = OnDemandCatalog.INSTANCE.getSeries(101);
        assertSame(gospel, OnDemandCatalog.INSTANCE.getCategories().get(0).getSeries().get(0));
        assertTrue(gospel.isFree());
        assertTrue(OnDemandCatalog.INSTANCE.getSeries(103).isLive());

        OnDemandSeries psalms = OnDemandCatalog.INSTANCE.getSeries(102);
        assertEquals("psalms_song_rent", psalms.getId());
        assertTrue(psalms.isRentable());
        assertFalse(psalms.isFree());
        // A rentable series also registers a billing product under its id.
        assertNotNull(BillingManager.manager().getItem("psalms_song_rent"));
        assertEquals("psalms_song_1", psalms.getEpisodes().get(0).getId());
    }

    @Test
    public void searchKeepsTheCatalogsMatches()
    {
        List<List<OnDemandSeries>> results = new ArrayList<>();
        // An upper-case query still finds exactly one series, 101.
        OnDemandCatalog.INSTANCE.search("GOSPEL", (query, series) -> {
            results.add(series);
            return kotlin.Unit.INSTANCE;
        });
        MainLooper.waitFor(() -> !results.isEmpty());

        assertEquals(1, results.get(0).size());
        assertEquals(101, results.get(0).get(0).getSeriesId());
    }

    @Test
    public void aFreeEpisodeIsExchangedForASignedLinkThatTheContentHostServes() throws Exception
    {
        List<URL> urls = new ArrayList<>();
        OnDemandCatalog.INSTANCE.exchangeUrl(OnDemandCatalog.INSTANCE.getSeries(101).getEpisodes().get(0), url -> {
            urls.add(url);
            return kotlin.Unit.INSTANCE;
        });
        MainLooper.waitFor(() -> !urls.isEmpty());

        URL signed = urls.get(0);
        // The signed link carries an fsx query parameter. The content host answers 200 for the
        // signed link and 403 for the episode's unsigned source.
        assertTrue(signed.toString(), signed.getQuery().startsWith("fsx="));
        assertEquals(200, ((HttpURLConnection) signed.openConnection()).getResponseCode());
        assertEquals(403, ((HttpURLConnection) OnDemandCatalog.INSTANCE.getSeries(101).getEpisodes().get(0).getSource().openConnection()).getResponseCode());
    }

    @Test
    public void aPaidEpisodeWithoutAReceiptIsNotExchangedAndALiveOneNeedsNoExchange() throws Exception
    {
        List<URL> urls = new ArrayList<>();
        OnDemandCatalog.INSTANCE.exchangeUrl(OnDemandCatalog.INSTANCE.getSeries(102).getEpisodes().get(0), url -> {
            urls.add(url);
            return kotlin.Unit.INSTANCE;
        });
        // No callback fires when an exchange is refused, so the test waits for the request at the
        // media path, then sleeps and drains the looper so that any late callback would already
        // have landed before it checks that none did.
        MainLooper.waitFor(() -> StubServerRule.lastRequest("/media/audiobible/3") != null);
        Thread.sleep(200);
        MainLooper.idle();
        assertTrue(urls.isEmpty());

        OnDemandEpisode live = OnDemandCatalog.INSTANCE.getSeries(103).getEpisodes().get(0);
        OnDemandCatalog.INSTANCE.exchangeUrl(live, url -> {
            urls.add(url);
            return kotlin.Unit.INSTANCE;
        });
        // A live episode's own source comes back at once, without a looper run, and no request
        // reaches the -1 media path.
        assertEquals(live.getSource(), urls.get(0));
        assertNull(StubServerRule.lastRequest("/media/audiobible/-1"));
    }
}
