package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request as the stand-in server received it: method, host, decoded path and query, headers
 * and body, with readers for JSON and multipart bodies.
 */
public final class StubRequest
{
    /** One part of a multipart/form-data body. */
    public static final class Part
    {
        public final String name;
        public final String filename;
        public final byte[] data;

        Part(String name, String filename, byte[] data)
        {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        public String text()
        {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public final String method;
    public final String host;
    /** The decoded path, e.g. "/LoginService/LoginService.svc/verifylogin/abc". */
    public final String path;
    /** The raw query string, or "". */
    public final String rawQuery;
    public final Map<String, String> query;
    public final Map<String, String> headers;
    public final byte[] body;

    StubRequest(String method, String host, String path, String rawQuery, Map<String, String> headers, byte[] body)
    {
        this.method = method;
        this.host = host;
        this.path = path;
        this.rawQuery = rawQuery == null ? "" : rawQuery;
        this.query = Collections.unmodifiableMap(parseQuery(this.rawQuery));
        this.headers = headers;
        this.body = body;
    }

    /**
     * The path after prefix (e.g. "verifylogin/abc" after "/LoginService/LoginService.svc/"), or
     * null when the path does not start with it.
     */
    public String pathAfter(String prefix)
    {
        return path.startsWith(prefix) ? path.substring(prefix.length()) : null;
    }

    /** A query parameter, decoded, or "" when absent. */
    public String param(String name)
    {
        String value = query.get(name);
        return value == null ? "" : value;
    }

    /** A header by case-insensitive name, or "". */
    public String header(String name)
    {
        String value = headers.get(name.toLowerCase(Locale.ROOT));
        return value == null ? "" : value;
    }

    public String bodyText()
    {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object; an empty body gives an empty object. */
    public JSONObject json() throws JSONException
    {
        String text = bodyText().trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** The parts of a multipart/form-data body by name; empty for any other body. */
    public Map<String, Part> parts()
    {
        Map<String, Part> parts = new LinkedHashMap<>();
        String contentType = header("Content-Type");
        int at = contentType.indexOf("boundary=");
        if (!contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") || at < 0)
        {
            return parts;
        }
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0)
        {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
            {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0)
            {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next)
            {
                break;
            }
            String partHeaders = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = Math.max(dataStart, next - 2);
            byte[] data = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = headerValue(partHeaders, "name");
            if (name != null)
            {
                parts.put(name, new Part(name, headerValue(partHeaders, "filename"), data));
            }
            pos = next;
        }
        return parts;
    }

    private static String headerValue(String headers, String key)
    {
        for (String piece : headers.split("[;\r\n]"))
        {
            String p = piece.trim();
            if (p.startsWith(key + "="))
            {
                return p.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j])
                {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String rawQuery)
    {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : rawQuery.split("&"))
        {
            if (pair.isEmpty())
            {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            query.putIfAbsent(key, value);
        }
        return query;
    }

    static String decode(String text)
    {
        try
        {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return text;
        }
    }
}
