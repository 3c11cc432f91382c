package stubserver;

import java.io.File;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the content host that the home menu, feeds and sermons name
 * (content.vendor.example): the files under data/menu/content by path (feeds, sermon playlists,
 * pages, images, small media files), today's readings computed from data/menu/daily-readings.json
 * for the requested date, and media under /protected/ only with a valid signature from a URL
 * exchange (see sign).
 */
public class MenuContentService implements StubService
{
    public static final String HOST = "content.vendor.example";
    private static final String PROTECTED = "/protected/";

    @Override
    public String[] hosts()
    {
        return new String[]{HOST};
    }

    @Override
    public StubResponse handle(StubRequest request) throws Exception
    {
        if (!request.method.equals("GET") && !request.method.equals("HEAD"))
        {
            return null;
        }
        if (request.path.equals("/feeds/daily-readings.xml"))
        {
            return dailyReadings(request.param("date"));
        }
        if (request.path.startsWith(PROTECTED) && !signature(request.path).equals(request.param("fsx")))
        {
            return StubResponse.status(403, "Forbidden");
        }
        return contentFile("menu/content", request.path);
    }

    /** The file at this path under the data folder dir (never outside it), or null when there is none. */
    static StubResponse contentFile(String dir, String path) throws Exception
    {
        File root = new File(StubServer.dataDir(), dir).getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile())
        {
            return null;
        }
        return StubResponse.file(file, contentType(file.getName()));
    }

    /** The URL with the signature that lets the content host serve it, for a protected path. */
    public static String sign(String url) throws Exception
    {
        java.net.URI uri = new java.net.URI(url);
        String separator = uri.getRawQuery() == null ? "?" : "&";
        return url + separator + "fsx=" + signature(uri.getPath());
    }

    private static String signature(String path) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("stand-in content:" + path).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 8; i++)
        {
            hex.append(String.format("%02x", digest[i]));
        }
        return hex.toString();
    }

    /** An RSS feed of the readings for the date (yyyy-MM-dd; today when absent), cycling through the data by day of year. */
    private StubResponse dailyReadings(String dateText) throws Exception
    {
        LocalDate date;
        try
        {
            date = dateText.isEmpty() ? LocalDate.now() : LocalDate.parse(dateText);
        }
        catch (DateTimeParseException e)
        {
            return StubResponse.status(400, "Bad date");
        }
        JSONArray days = new JSONObject(StubServer.readText(new File(StubServer.dataDir(), "menu/daily-readings.json"))).getJSONArray("days");
        JSONArray readings = days.getJSONArray((date.getDayOfYear() - 1) % days.length());
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        String pubDate = rfc822.format(Date.from(date.atStartOfDay(java.time.ZoneOffset.UTC).toInstant()));
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
        rss.append("<title>Daily readings ").append(date).append("</title>");
        for (int i = 0; i < readings.length(); i++)
        {
            JSONObject reading = readings.getJSONObject(i);
            rss.append("<item><title>").append(xml(reading.getString("title"))).append("</title>")
                    .append("<description>").append(xml(reading.optString("description"))).append("</description>")
                    .append("<link>").append(xml(reading.getString("position"))).append("</link>")
                    .append("<pubDate>").append(pubDate).append("</pubDate></item>");
        }
        rss.append("</channel></rss>\n");
        return StubResponse.bytes(rss.toString().getBytes(StandardCharsets.UTF_8), "application/rss+xml; charset=utf-8");
    }

    private static String xml(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String contentType(String name)
    {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".xml") || lower.endsWith(".opml"))
        {
            return "text/xml; charset=utf-8";
        }
        if (lower.endsWith(".html"))
        {
            return "text/html; charset=utf-8";
        }
        if (lower.endsWith(".png"))
        {
            return "image/png";
        }
        if (lower.endsWith(".wav"))
        {
            return "audio/wav";
        }
        if (lower.endsWith(".mp3"))
        {
            return "audio/mpeg";
        }
        if (lower.endsWith(".m3u"))
        {
            return "audio/x-mpegurl";
        }
        if (lower.endsWith(".vtt"))
        {
            return "text/vtt; charset=utf-8";
        }
        return "application/octet-stream";
    }
}
