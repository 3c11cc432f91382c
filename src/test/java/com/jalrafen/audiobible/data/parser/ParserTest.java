/*
 * Tests the feed parsers against a local HTTP server, with each test setting the response body and
 * status before it fetches. Each parse goes through ParserFactory to a parser that reports to a
 * Result listener. The test then blocks in MainLooper.waitFor until one of the two callbacks has
 * set done. The cases cover nested outlines and their attributes, falling back to a kept copy when
 * a later fetch fails, errors for a body of the wrong format or a missing page, and no callback at
 * all after cancel.
 */
package com.jalrafen.audiobible.data.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ParserTest
{
    /**
     * One nested outline written with text, xmlUrl and type, and one top-level outline written
     * with title and url plus the enabled and alwaysShowTitle flags, so both spellings of name and
     * address are read.
     */
    private static final String OPML = "<opml version=\"2.0\"><body>"
            + "<outline text=\"Listen\"><outline text=\"Messages\" xmlUrl=\"https://f.example/a.xml\" type=\"audio\"/></outline>"
            + "<outline title=\"Closed\" url=\"https://f.example/b.xml\" enabled=\"false\" alwaysShowTitle=\"true\"/>"
            + "</body></opml>";

    private HttpServer _server;
    /**
     * Read by the handler on every request, so a test can change the body or status between two
     * fetches of the same URL.
     */
    private String _body;
    private int _status;

    /**
     * Records whichever callback arrives; done is the flag that waitFor polls, and it is set by
     * both the success and the error path.
     */
    private static final class Result implements Parser.ParserListener
    {
        ArrayList<FeedItem> items;
        boolean cached;
        String error;
        boolean done;

        @Override
        public void onCompletion(Parser parser, ArrayList<FeedItem> items, boolean cached)
        {
            this.items = items;
            this.cached = cached;
            done = true;
        }

        @Override
        public void onError(Parser parser, String error)
        {
            this.error = error;
            done = true;
        }
    }

    @Before
    public void serve() throws Exception
    {
        // Port 0 lets the system pick a free port; url() reads the chosen port back from the
        // server address.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer matches contexts by path prefix, so every /feed/<name> URL is served by this
        // one handler.
        _server.createContext("/feed", exchange -> {
            byte[] body = _body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, not the character count, so it matches what
            // is written.
            exchange.sendResponseHeaders(_status, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        _server.start();
    }

    @After
    public void stop()
    {
        // A zero delay stops the server at once; the next test creates its own server on a fresh
        // port.
        _server.stop(0);
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/feed/" + name;
    }

    private static Result parse(FeedType type, String url)
    {
        Result result = new Result();
        ParserFactory.create(type).parse(url, result);
        // parse only starts the work, so the fields are read only after a callback has set done.
        MainLooper.waitFor(() -> result.done);
        return result;
    }

    @Test
    public void aCategoryFeedNestsItsSubCategoriesAndReadsTheirKind()
    {
        _status = 200;
        _body = OPML;

        Result result = parse(FeedType.SUB_CATEGORIES, url("sections"));

        assertEquals(2, result.items.size());
        CategoryItem listen = (CategoryItem) result.items.get(0);
        assertEquals("Listen", listen.getName());
        // The nested outline's type of "audio" becomes MEDIA_AUDIO on its parent's sub-category.
        assertEquals(FeedType.MEDIA_AUDIO, listen.getSubCategories().get(0).getSubCategoryItemsType());
        CategoryItem closed = (CategoryItem) result.items.get(1);
        assertEquals("Closed", closed.getName());
        assertEquals("https://f.example/b.xml", closed.getURL());
        // A leaf outline gives null rather than an empty list, and with no type attribute its kind
        // is UNKNOWN.
        assertNull(closed.getSubCategories());
        assertFalse(closed.getEnabled());
        assertTrue(closed.getAlwaysShowTitle());
        assertEquals(FeedType.UNKNOWN, closed.getSubCategoryItemsType());
    }

    @Test
    public void aFeedThatCantBeFetchedIsReadFromItsKeptCopy()
    {
        _status = 200;
        _body = "<rss version=\"2.0\"><channel><item><title>Kept</title><pubDate>Sun, 05 May 2024 10:00:00 +0000</pubDate></item></channel></rss>";
        Result first = parse(FeedType.SCHEDULE, url("kept"));
        assertFalse(first.cached);

        // The same URL now answers 503, so the second parse can only succeed from the copy kept
        // after the first, and it reports cached as true.
        _status = 503;
        Result second = parse(FeedType.SCHEDULE, url("kept"));

        assertTrue(second.cached);
        assertEquals("Kept", second.items.get(0).getName());
        assertNotNull(second.items.get(0).getPubDate());
    }

    @Test
    public void aFeedOfTheWrongKindIsAnError()
    {
        _status = 200;
        _body = OPML;
        // An OPML body given to the NEWS parser is rejected rather than read as an empty feed.
        Result rss = parse(FeedType.NEWS, url("wrong"));
        assertNotNull(rss.error);

        _status = 404;
        Result missing = parse(FeedType.NEWS, url("missing"));
        assertNotNull(missing.error);
        // items stays null because onCompletion never ran.
        assertNull(missing.items);
    }

    @Test
    public void aCancelledParserReportsNothing()
    {
        _status = 200;
        _body = OPML;
        Result result = new Result();
        Parser parser = ParserFactory.create(FeedType.NEWS_CATEGORY);
        parser.parse(url("cancelled"), result);
        parser.cancel();

        // The looper is driven for one second instead of using waitFor, because done is expected
        // never to become true.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end)
        {
            MainLooper.idle();
        }
        assertFalse(result.done);
    }
}
