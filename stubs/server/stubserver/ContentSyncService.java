/*
 * Each call first finds its login token, from the ClientInfo part when the request has one or else
 * the path's second segment, and then works on that account's list while holding the lock on
 * _stores, which also guards the shared _clock. The list is filled from the seed file on first
 * use. put removes a changed entry and appends it with the next stamp, so each list stays in
 * rising stamp order, which is what lets changes stop as soon as it has a full page.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the login server's user content calls, the cloud sync of bookmarks, highlights,
 * notes, playlists and player settings: GetUserContentList, GetUserContentForType,
 * PutUserContentItemEx and GetUserFile. Each signed-in account has its own store in memory,
 * seeded from data/usercontent/accounts/&lt;email&gt;.json (a playlist's "file" there is a playlist
 * XML in data/usercontent/playlists, served zipped as the app uploads it). Each stored change
 * gets the next server timestamp; a client asks for the changes after the last one it saw.
 */
public class ContentSyncService implements StubService
{
    private static final int PAGE_SIZE = 50;

    /** One stored item: its JSON (UserContentItem's keys) and its file, if any. */
    private static final class Entry
    {
        JSONObject item;
        byte[] file;
    }

    /** Items of each account by lower-case email, in order of their last change. */
    private static final Map<String, List<Entry>> _stores = new LinkedHashMap<>();
    private static long _clock;

    @Override
    public String[] hosts()
    {
        return new String[]{LoginService.HOST};
    }

    @Override
    public StubResponse handle(StubRequest request) throws Exception
    {
        String rest = request.pathAfter(LoginService.PREFIX);
        if (rest == null)
        {
            return null;
        }
        String[] segments = rest.split("/");
        String method = segments[0].toLowerCase(Locale.ROOT);
        if (!method.equals("getusercontentlist") && !method.equals("getusercontentfortype")
                && !method.equals("putusercontentitemex") && !method.equals("getuserfile"))
        {
            return null;
        }

        Map<String, StubRequest.Part> parts = request.parts();
        String token = segments.length > 1 ? segments[1] : "";
        if (parts.containsKey("ClientInfo"))
        {
            token = new JSONObject(parts.get("ClientInfo").text()).optString("Token");
        }
        JSONObject account = LoginService.accountForToken(token);
        if (account == null)
        {
            return StubResponse.envelopeError(LoginService.CLIENT_NOT_LOGGED_IN, "Client not logged in");
        }

        synchronized (_stores)
        {
            List<Entry> store = store(account.getString("email"));
            switch (method)
            {
                case "getusercontentlist":
                    return list(store, parseLong(request.param("o")));
                case "getusercontentfortype":
                    return changes(store, segments.length > 2 ? segments[2] : "", parseLong(request.param("t")));
                case "putusercontentitemex":
                    return put(store, new JSONObject(parts.get("UserContentItem").text()), parts.get("file"));
                default:
                    return file(store, new JSONObject(parts.get("UserContentItem").text()));
            }
        }
    }

    /** Every live item, a page at a time; moreContentOffset is the next page's offset, or 0. */
    private StubResponse list(List<Entry> store, long offset) throws Exception
    {
        List<JSONObject> live = new ArrayList<>();
        for (Entry entry : store)
        {
            if (!entry.item.optBoolean("isDeleted"))
            {
                live.add(entry.item);
            }
        }
        int from = (int) Math.min(offset, live.size());
        int to = Math.min(from + PAGE_SIZE, live.size());
        return StubResponse.envelope(new JSONObject()
                .put("userItems", new JSONArray(live.subList(from, to)))
                .put("moreContentOffset", to < live.size() ? to : 0));
    }

    /** The items of a type changed after the timestamp, oldest first, deleted ones included. */
    private StubResponse changes(List<Entry> store, String type, long after) throws Exception
    {
        JSONArray items = new JSONArray();
        boolean moreData = false;
        String serverTimestamp = after == 0 ? "" : stamp(after);
        for (Entry entry : store)
        {
            if (entry.item.getString("itemType").equals(type) && parseLong(entry.item.getString("timestamp")) > after)
            {
                if (items.length() == PAGE_SIZE)
                {
                    moreData = true;
                    break;
                }
                items.put(entry.item);
                serverTimestamp = entry.item.getString("timestamp");
            }
        }
        return StubResponse.envelope(new JSONObject().put("userItems", items).put("moreData", moreData).put("serverTimestamp", serverTimestamp));
    }

    /**
     * Stores the item, matched by its itemID or else by type and name, with its uploaded zip; a
     * deleted item keeps no file.
     */
    private StubResponse put(List<Entry> store, JSONObject sent, StubRequest.Part file) throws Exception
    {
        Entry entry = find(store, sent);
        if (entry == null)
        {
            entry = new Entry();
            entry.item = new JSONObject().put("itemID", UUID.randomUUID().toString());
        }
        else
        {
            store.remove(entry);
        }
        for (String key : new String[]{"itemType", "name", "data", "isDeleted", "isFile"})
        {
            entry.item.put(key, sent.opt(key));
        }
        entry.item.put("tags", sent.optJSONArray("tags") == null ? new JSONArray() : sent.getJSONArray("tags"));
        entry.item.put("timestamp", stamp(++_clock));
        if (entry.item.optBoolean("isDeleted"))
        {
            entry.file = null;
        }
        else if (file != null)
        {
            entry.file = file.data;
        }
        store.add(entry);
        return StubResponse.envelope(new JSONObject().put("userItem", entry.item));
    }

    private StubResponse file(List<Entry> store, JSONObject sent)
    {
        Entry entry = find(store, sent);
        if (entry == null || entry.file == null)
        {
            return StubResponse.status(404, "No file");
        }
        return StubResponse.bytes(entry.file, "application/zip");
    }

    private static Entry find(List<Entry> store, JSONObject sent)
    {
        String itemID = sent.optString("itemID");
        for (Entry entry : store)
        {
            if (!itemID.isEmpty() ? itemID.equals(entry.item.optString("itemID"))
                    : entry.item.optString("itemType").equals(sent.optString("itemType")) && entry.item.optString("name").equals(sent.optString("name")))
            {
                return entry;
            }
        }
        return null;
    }

    private static List<Entry> store(String email) throws Exception
    {
        String key = email.toLowerCase(Locale.ROOT);
        List<Entry> store = _stores.get(key);
        if (store == null)
        {
            store = new ArrayList<>();
            _stores.put(key, store);
            File seed = new File(StubServer.dataDir(), "usercontent/accounts/" + key + ".json");
            if (seed.exists())
            {
                JSONArray items = new JSONObject(StubServer.readText(seed)).getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject item = items.getJSONObject(i);
                    Entry entry = new Entry();
                    if (item.has("file"))
                    {
                        entry.file = zip(new File(StubServer.dataDir(), "usercontent/playlists/" + item.remove("file")));
                    }
                    entry.item = item.put("itemID", UUID.randomUUID().toString()).put("timestamp", stamp(++_clock));
                    store.add(entry);
                }
            }
        }
        return store;
    }

    private static byte[] zip(File file) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            zip.putNextEntry(new ZipEntry(file.getName()));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String stamp(long time)
    {
        return String.format(Locale.US, "%012d", time);
    }

    private static long parseLong(String text)
    {
        try
        {
            return Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
