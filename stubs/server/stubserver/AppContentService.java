package stubserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the login server's app content catalogue (GetAppContentList, GetAppContentItemInfo,
 * GetAppContentItem). Each item is a file data/<area>/appcontent/<name>.json holding the item's
 * JSON as the app reads it (id, type, name, version, ...), plus these keys the server keeps to
 * itself: "file" (the download, relative to the item file's folder), "published" (default true),
 * "stores" and "apps" (lists; absent means all).
 */
public class AppContentService implements StubService
{
    private static final int PAGE_SIZE = 25;

    @Override
    public String[] hosts()
    {
        return new String[]{LoginService.HOST};
    }

    @Override
    public StubResponse handle(StubRequest request) throws Exception
    {
        String rest = request.pathAfter(LoginService.PREFIX);
        if (rest == null || !request.method.equals("GET"))
        {
            return null;
        }
        String[] segments = rest.split("/");
        String appID = segments.length > 1 ? segments[1] : "";
        switch (segments[0].toLowerCase(Locale.ROOT))
        {
            case "getappcontentlist":
                return list(appID, request);
            case "getappcontentiteminfo":
            {
                JSONObject item = find(request.param("id"));
                if (item == null)
                {
                    return StubResponse.envelopeError(LoginService.GENERAL_ERROR, "Content item not found");
                }
                return StubResponse.envelope(new JSONObject().put("appContentItem", reply(item)));
            }
            case "getappcontentitem":
                return download(request);
            default:
                return null;
        }
    }

    private StubResponse list(String appID, StubRequest request) throws Exception
    {
        String type = request.param("t");
        String store = request.param("p");
        List<String> filters = List.of(request.param("f").toLowerCase(Locale.ROOT).split(";"));
        boolean showUnpublished = filters.contains("showunpublished");
        List<JSONObject> matches = new ArrayList<>();
        for (File file : StubServer.dataFiles("appcontent"))
        {
            JSONObject item = read(file);
            if ((type.isEmpty() || type.equalsIgnoreCase("all") || type.equalsIgnoreCase(item.optString("type")))
                    && (showUnpublished || item.optBoolean("published", true))
                    && listed(item.optJSONArray("stores"), store)
                    && listed(item.optJSONArray("apps"), appID))
            {
                matches.add(reply(item));
            }
        }
        int offset = Math.max(0, parseInt(request.param("o")));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(matches.size(), offset + PAGE_SIZE); i++)
        {
            page.put(matches.get(i));
        }
        int more = offset + PAGE_SIZE < matches.size() ? offset + PAGE_SIZE : 0;
        return StubResponse.envelope(new JSONObject().put("appContentList", page).put("moreContentOffset", more));
    }

    /**
     * The item's file; 404 for an unknown item or one without a file, 403 when it must be bought
     * and the download token is not one that the login token's account holds for it.
     */
    private StubResponse download(StubRequest request) throws Exception
    {
        JSONObject item = find(request.param("id"));
        if (item == null || !item.has("file"))
        {
            return StubResponse.status(404, "Not Found");
        }
        if (item.optBoolean("requires_purchase_to_download", false) && !owns(request.param("u"), item.getString("id"), request.param("t")))
        {
            return StubResponse.status(403, "Forbidden");
        }
        return StubResponse.file(new File(item.getString("file")), "application/octet-stream");
    }

    private boolean owns(String loginToken, String sku, String downloadToken)
    {
        JSONObject account = LoginService.accountForToken(loginToken);
        JSONArray products = account == null ? null : account.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++)
        {
            JSONObject product = products.optJSONObject(i);
            if (product != null && product.optString("sku").equals(sku) && product.optString("downloadToken").equals(downloadToken))
            {
                return true;
            }
        }
        return false;
    }

    private static JSONObject find(String id) throws Exception
    {
        for (File file : StubServer.dataFiles("appcontent"))
        {
            JSONObject item = read(file);
            if (item.optString("id").equals(id))
            {
                return item;
            }
        }
        return null;
    }

    /** The item of this file, its "file" made a path from the working folder. */
    private static JSONObject read(File itemFile) throws Exception
    {
        JSONObject item = new JSONObject(StubServer.readText(itemFile));
        if (item.has("file"))
        {
            item.put("file", new File(itemFile.getParentFile(), item.getString("file")).getPath());
        }
        return item;
    }

    /** The item as the app gets it: without the server's own keys, with size_bytes from its file when not given. */
    private static JSONObject reply(JSONObject item) throws Exception
    {
        if (item.has("file") && !item.has("size_bytes"))
        {
            item.put("size_bytes", new File(item.getString("file")).length());
        }
        item.remove("file");
        item.remove("published");
        item.remove("stores");
        item.remove("apps");
        return item;
    }

    private static boolean listed(JSONArray values, String value)
    {
        if (values == null)
        {
            return true;
        }
        for (int i = 0; i < values.length(); i++)
        {
            if (values.optString(i).equalsIgnoreCase(value))
            {
                return true;
            }
        }
        return false;
    }

    private static int parseInt(String text)
    {
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
