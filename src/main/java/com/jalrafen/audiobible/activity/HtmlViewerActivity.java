/*
 * Sets up a WebView with JavaScript and DOM storage whose client shows the progress bar while a
 * page loads and refreshes the back and forward buttons when it finishes. loadUrl either hands the
 * address to the WebView or, in readability mode, fetches the HTML on a background thread, cuts it
 * down with extractReadableContent, wraps it in READABLE_PAGE and posts the result back to the
 * main thread. showNavigationButtons and loadUrl use views found in onCreate, so they only work
 * after it has run.
 */
package com.jalrafen.audiobible.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.view.FixedWebView;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a web page under the toolbar, with back and forward buttons below it. Back first goes
 * back in the page's history. In readability mode the page is downloaded and only its article
 * (or body) text is shown, without scripts and styles, in a plain readable layout.
 */
public class HtmlViewerActivity extends BaseActivity
{
    /**
     * A String.format template with one %s for the content; the doubled %% becomes a single % in
     * the output, and any % inside the content is inserted as text.
     */
    private static final String READABLE_PAGE =
            "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<style>body{font-family:sans-serif;font-size:1.1em;line-height:1.5;margin:1em;color:#222;}" +
            "img{max-width:100%%;height:auto;}</style></head><body>%s</body></html>";

    private final Logger _logger = LoggerFactory.getLogger(HtmlViewerActivity.class);

    private FixedWebView _webView;
    private ProgressBar _progressBar;
    private View _navigationBar;
    private View _backButton;
    private View _forwardButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_html_viewer);
        setDisplayHomeAsUpEnabled(true);

        _webView = findViewById(R.id.html_viewer_web_view);
        _progressBar = findViewById(R.id.html_viewer_progress);
        _navigationBar = findViewById(R.id.html_viewer_navigation_bar);
        _backButton = findViewById(R.id.html_viewer_back_button);
        _forwardButton = findViewById(R.id.html_viewer_forward_button);

        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);
        _webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                _progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                _progressBar.setVisibility(View.GONE);
                updateNavigationButtons();
            }
        });

        _backButton.setOnClickListener(v -> {
            if (_webView.canGoBack()) {
                _webView.goBack();
            }
        });
        _forwardButton.setOnClickListener(v -> {
            if (_webView.canGoForward()) {
                _webView.goForward();
            }
        });
        // Sets the initial state before anything loads, when the WebView has no history in either
        // direction.
        updateNavigationButtons();
    }

    @Override
    public void onBackPressed()
    {
        // Back steps through the page history first; only when there is none does it leave the
        // activity.
        if (_webView != null && _webView.canGoBack()) {
            _webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    public void showNavigationButtons(boolean show)
    {
        _navigationBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void loadUrl(final String url, boolean useReadability)
    {
        if (!useReadability) {
            _webView.loadUrl(url);
            return;
        }

        // Shown here because the WebView starts no page load until the fetched content is ready.
        _progressBar.setVisibility(View.VISIBLE);
        // A main-looper Handler is needed because the WebView and progress bar may only be changed
        // on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String page = null;
            try {
                HttpURLConnection connection = NetworkUtils.createUrlConnection(url, AppSettings.getString(AppSettings.USER_AGENT));
                connection.setRequestProperty("Accept", "text/html");
                try {
                    // The whole response is read into a string before extraction.
                    page = String.format(READABLE_PAGE, extractReadableContent(NetworkUtils.readStringInput(connection)));
                }
                finally {
                    // Disconnects even when reading or extraction throws.
                    connection.disconnect();
                }
            }
            catch (Exception e) {
                // Any failure leaves page null, which makes the main thread fall back to loading
                // the address normally.
                _logger.error("Failed to load a readable page from " + url, e);
            }

            final String readablePage = page;
            handler.post(() -> {
                // The result is dropped if the activity is closing by the time the download ends.
                if (isFinishing()) {
                    return;
                }
                _progressBar.setVisibility(View.GONE);
                if (readablePage != null) {
                    // The original address is the base URL, so relative links and images in the
                    // extracted content resolve against the real page, and it is also the history
                    // entry.
                    _webView.loadDataWithBaseURL(url, readablePage, "text/html", "UTF-8", url);
                }
                else {
                    // The page is shown as it is when it can't be read here.
                    _webView.loadUrl(url);
                }
            });
        }, "HtmlViewer readability").start();
    }

    /**
     * The inner HTML of the page's first article element, else of its body, else the whole page;
     * scripts, styles, forms and navigation are removed.
     */
    static String extractReadableContent(String html)
    {
        String content = html;
        // Both patterns are non-greedy and use DOTALL, so they span lines and stop at the first
        // closing tag; for "<article>A</article><article>B</article>" the match is "A".
        Matcher article = Pattern.compile("<article[^>]*>(.*?)</article>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        Matcher body = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        // An article wins over the body even when it sits inside it.
        if (article.find()) {
            content = article.group(1);
        }
        else if (body.find()) {
            content = body.group(1);
        }
        // The \1 back-reference makes the closing tag match the opening one; for
        // "<p>x</p><script>y</script>" the result is "<p>x</p>". A nested element of the same name
        // ends the match at its own closing tag.
        return content.replaceAll("(?is)<(script|style|nav|form|iframe|header|footer)[^>]*>.*?</\\1>", "");
    }

    private void updateNavigationButtons()
    {
        // Runs at creation and after every finished page, because each load changes the history.
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }
}
