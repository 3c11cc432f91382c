package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest
{
    /**
     * Scripts sit both in the head and inside the article, and the nav lies outside the article,
     * so the readable test can check that menus and scripts are dropped while the article text
     * stays.
     */
    private static final String PAGE = "<html><head><script>track();</script></head><body>"
            + "<nav>Site menu</nav><article><h1>Psalm 23</h1><p>The Lord is my shepherd.</p>"
            + "<script>ads();</script></article></body></html>";

    private HttpServer _server;
    private String _pageUrl;

    @Before
    public void servePage() throws Exception
    {
        // Port 0 asks the system for a free port; a backlog of 0 uses the system default.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/news/psalm.html", exchange -> {
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The length sent is that of the UTF-8 bytes, not of the string; closing the body
            // stream in the try block ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        _server.start();
        _pageUrl = "http://127.0.0.1:" + _server.getAddress().getPort() + "/news/psalm.html";
    }

    @After
    public void stopServer()
    {
        AppStart.close();
        // A delay of 0 stops the server at once without waiting for open exchanges.
        _server.stop(0);
    }

    private WebActivity start(String url, boolean useReadability)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
        intent.putExtra(WebActivity.URL, url);
        intent.putExtra(WebActivity.TITLE, "News");
        intent.putExtra(WebActivity.USE_READABILITY, useReadability);
        return AppStart.open(WebActivity.class, intent).get();
    }

    private ShadowWebView webView(WebActivity activity)
    {
        return shadowOf((WebView) activity.findViewById(R.id.html_viewer_web_view));
    }

    @Test
    public void readablePageShowsTheArticleOfTheServedPage() throws Exception
    {
        WebActivity activity = start(_pageUrl, true);

        // In readable mode the page is fetched and processed off the main thread, so the test
        // waits until loadDataWithBaseURL has been recorded.
        MainLooper.waitFor(() -> webView(activity).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL loaded = webView(activity).getLastLoadDataWithBaseURL();

        assertNotNull(loaded);
        // The page URL is the base URL, so relative links in the extracted article resolve against
        // the served page.
        assertEquals(_pageUrl, loaded.baseUrl);
        assertTrue(loaded.data.contains("The Lord is my shepherd."));
        assertFalse(loaded.data.contains("Site menu"));
        assertFalse(loaded.data.contains("<script"));
        assertEquals("News", activity.getTitle().toString());
    }

    @Test
    public void plainPageIsLoadedByTheWebView()
    {
        WebActivity activity = start(_pageUrl, false);

        assertEquals(_pageUrl, webView(activity).getLastLoadedUrl());
        // Without readability the URL is loaded directly and no processed data is ever loaded.
        assertNull(webView(activity).getLastLoadDataWithBaseURL());
    }

    @Test
    public void externalLinkIsHandedToTheBrowser()
    {
        String url = "https://example.org/give?FSWT=External";

        // Started with this URL, the activity is expected to hand it off instead of loading it.
        WebActivity activity = start(url, false);

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(url), browser.getData());
        // The activity finishes itself and its WebView never loads the URL.
        assertTrue(activity.isFinishing());
        assertNull(webView(activity).getLastLoadedUrl());
    }
}
