/*
 * Fetches a feed over HTTP on a new thread for each call, keeps the body in a per-URL file under
 * the cache folder, and falls back to that file when the fetch fails. The body goes through an XML
 * pull parser with namespace processing on and then into the subclass's parseItems. The outcome is
 * posted to the main looper, which calls onCompletion when items were parsed and onError
 * otherwise. A generation counter shared by parse and cancel keeps calls started before a cancel
 * silent, even after parse is called again.
 */
package com.jalrafen.audiobible.data.parser;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads one feed on a worker thread and reports its items on the main thread. Each feed read is
 * kept in the cache folder; when the feed can't be fetched, the kept copy is parsed instead and
 * reported as cached. A cancelled parser reports nothing.
 */
public abstract class Parser {

    public interface ParserListener {
        /**
         * cached is true only when the items come from the kept copy because the fetch failed;
         * items may be empty when the feed has no entries.
         */
        void onCompletion(Parser parser, ArrayList<FeedItem> items, boolean cached);

        /**
         * error is the fetch failure's message, or "Invalid feed: ..." when the body could not be
         * parsed.
         */
        void onError(Parser parser, String error);
    }

    private static final Logger _logger = LoggerFactory.getLogger(Parser.class);

    protected final FeedType _type;
    /**
     * Set by cancel and cleared by each parse; read on the main thread just before a result is
     * delivered.
     */
    private volatile boolean _cancelled;
    /**
     * Only cancel bumps this. Each parse captures its value, so a result whose captured value no
     * longer matches is dropped even after a later parse has cleared _cancelled.
     */
    private final AtomicInteger _generation = new AtomicInteger();

    protected Parser(FeedType type) {
        _type = type;
    }

    public FeedType getType() {
        return _type;
    }

    public void parse(final String feedUrl, final ParserListener listener) {
        _cancelled = false;
        // Example: parse A captures 0, cancel makes the counter 1, and parse B captures 1; A's
        // post sees 0 != 1 and is dropped, while B's is delivered.
        final int run = _generation.get();
        new Thread(() -> {
            ArrayList<FeedItem> items = null;
            boolean cached = false;
            String error = null;
            File cacheFile = getCacheFile(feedUrl);
            String body;
            try {
                body = download(feedUrl);
                try {
                    // A failed write is only logged, and the fetched body is still parsed.
                    FileUtils.write(body, cacheFile.getAbsolutePath());
                } catch (IOException e) {
                    _logger.warn("Unable to keep feed " + feedUrl, e);
                }
            } catch (IOException e) {
                _logger.error("Unable to fetch feed " + feedUrl, e);
                // This stays the reported error when no kept copy can be read.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                body = null;
                // A missing or unreadable kept copy leaves body null, so onError gets the fetch
                // error.
                if (cacheFile.exists()) {
                    try {
                        body = FileUtils.read(cacheFile);
                        cached = true;
                    } catch (IOException ex) {
                        _logger.error("Unable to read kept feed " + feedUrl, ex);
                    }
                }
            }
            if (body != null) {
                // parseItems may throw any exception, runtime ones included; each becomes onError
                // with "Invalid feed" in place of any fetch error.
                try {
                    XmlPullParser xml = Xml.newPullParser();
                    xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    xml.setInput(new StringReader(body));
                    items = parseItems(xml);
                } catch (Exception e) {
                    _logger.error("Unable to parse feed " + feedUrl, e);
                    error = "Invalid feed: " + e.getMessage();
                }
            }
            final ArrayList<FeedItem> result = items;
            final boolean fromCache = cached;
            final String message = error;
            // Both checks run on the main thread right before the callback, so a cancel made there
            // before this runnable runs still stops it.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (_cancelled || run != _generation.get()) {
                    return;
                }
                if (result != null) {
                    listener.onCompletion(Parser.this, result, fromCache);
                } else {
                    listener.onError(Parser.this, message);
                }
            });
        }, "Parser " + feedUrl).start();
    }

    public void cancel() {
        _cancelled = true;
        _generation.incrementAndGet();
    }

    protected abstract ArrayList<FeedItem> parseItems(XmlPullParser xml) throws Exception;

    private static String download(String feedUrl) throws IOException {
        HttpURLConnection connection = NetworkUtils.createUrlConnection(feedUrl, NetworkHelper.getUserAgent());
        connection.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 throws, which sends parse to the kept copy.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String body = FileUtils.read(connection.getInputStream());
            // A null read counts as a failed fetch.
            if (body == null) {
                throw new IOException("Empty feed");
            }
            return body;
        } finally {
            // Runs on error paths as well as on success.
            connection.disconnect();
        }
    }

    private static File getCacheFile(String feedUrl) {
        File folder = new File(BibleApplication.getContext().getCacheDir(), "feeds");
        folder.mkdirs();
        // The URL's hashCode is written as unsigned hex, so a hash of -1 gives ffffffff.xml.
        return new File(folder, Integer.toHexString(feedUrl.hashCode()) + ".xml");
    }

    /** The text of the current element, with the parser left on its end tag. */
    protected static String readText(XmlPullParser xml) throws Exception {
        // The parser must be on a START_TAG. depth counts nested tags so that child text is joined
        // in: for <title>a<b>c</b></title>, depth goes 1, 2, 1, 0 and the result is "ac". The end
        // of the document stops the loop early.
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = xml.next();
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                text.append(xml.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return text.toString().trim();
    }
}
