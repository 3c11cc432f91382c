package stubserver;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the organization server (NetworkHelper's ORGSERVER): the organization list and
 * search, an organization's details and assets, and its images. Organizations are the .json files
 * with an "id" in data/<area>/orgs/; an asset there gives its value inline ("asset") or as a file
 * beside it ("file", e.g. a menu JSON); images are served from the images/ folder beside them.
 */
public class OrgService implements StubService
{
    public static final String HOST = "orgs.vendor.example";
    public static final String PREFIX = "/OrgServer/OrgService.svc/";
    private static final String IMAGES = "/OrgServer/images/";

    private static Map<String, JSONObject> _orgs;
    private static final Map<String, File> _orgFiles = new LinkedHashMap<>();

    @Override
    public String[] hosts()
    {
        return new String[]{HOST};
    }

    /** The organization of this id (case-insensitive), or null. */
    public static synchronized JSONObject find(String id)
    {
        if (_orgs == null)
        {
            _orgs = new LinkedHashMap<>();
            try
            {
                for (File file : StubServer.dataFiles("orgs"))
                {
                    JSONObject org = new JSONObject(StubServer.readText(file));
                    if (!org.has("id"))
                    {
                        continue;
                    }
                    _orgs.put(org.getString("id").toLowerCase(Locale.ROOT), org);
                    _orgFiles.put(org.getString("id").toLowerCase(Locale.ROOT), file);
                }
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Bad organization data", e);
            }
        }
        return id == null ? null : _orgs.get(id.toLowerCase(Locale.ROOT));
    }

    /** The organization's assets as the app reads them: [{type, asset}]. */
    static JSONArray assets(JSONObject org) throws Exception
    {
        JSONArray result = new JSONArray();
        JSONArray assets = org.optJSONArray("assets");
        for (int i = 0; assets != null && i < assets.length(); i++)
        {
            JSONObject asset = assets.getJSONObject(i);
            String value = asset.has("file")
                    ? StubServer.readText(new File(_orgFiles.get(org.getString("id").toLowerCase(Locale.ROOT)).getParentFile(), asset.getString("file")))
                    : asset.optString("asset");
            result.put(new JSONObject().put("type", asset.getString("type")).put("asset", value));
        }
        return result;
    }

    @Override
    public StubResponse handle(StubRequest request) throws Exception
    {
        String image = request.pathAfter(IMAGES);
        if (image != null)
        {
            find("");
            for (File orgFile : _orgFiles.values())
            {
                File file = new File(orgFile.getParentFile(), "images/" + new File(image).getName());
                if (file.isFile())
                {
                    return StubResponse.file(file, "image/png");
                }
            }
            return StubResponse.status(404, "Not Found");
        }
        String rest = request.pathAfter(PREFIX);
        if (rest == null)
        {
            return null;
        }
        switch (rest.toLowerCase(Locale.ROOT))
        {
            case "getorglist":
                return orgList(request.param("f"), request.param("d").equalsIgnoreCase("showunpublished"));
            case "getorgdetails":
            {
                JSONObject org = find(request.param("c"));
                if (org == null)
                {
                    return StubResponse.envelopeError(LoginService.GENERAL_ERROR, "Organization not found");
                }
                JSONObject detail = new JSONObject().put("timestamp", org.optString("timestamp")).put("name", org.optString("name"))
                        .put("description", org.optString("description")).put("smallImageUrl", org.optString("smallImageUrl"));
                return StubResponse.envelope(new JSONObject().put("orgDetail", detail));
            }
            case "getorgassets":
            {
                JSONObject org = find(request.param("c"));
                if (org == null)
                {
                    return StubResponse.envelopeError(LoginService.GENERAL_ERROR, "Organization not found");
                }
                return StubResponse.envelope(new JSONObject().put("assetlist", assets(org)));
            }
            default:
                return null;
        }
    }

    /**
     * "getsubs:ID" lists the organizations under ID; any other filter matches names and
     * descriptions (case-insensitive); unpublished ones only with showunpublished.
     */
    private StubResponse orgList(String filter, boolean showUnpublished) throws JSONException
    {
        find("");
        String parent = filter.toLowerCase(Locale.ROOT).startsWith("getsubs:") ? filter.substring("getsubs:".length()) : null;
        String text = parent == null ? filter.trim().toLowerCase(Locale.ROOT) : "";
        JSONArray list = new JSONArray();
        for (JSONObject org : _orgs.values())
        {
            if (org.getString("id").equalsIgnoreCase("default") || (!showUnpublished && !org.optBoolean("published", true)))
            {
                continue;
            }
            boolean matches = parent != null
                    ? org.optString("parent").equalsIgnoreCase(parent)
                    : (org.optString("name") + "\n" + org.optString("description")).toLowerCase(Locale.ROOT).contains(text);
            if (matches)
            {
                list.put(new JSONObject().put("id", org.getString("id")).put("name", org.optString("name"))
                        .put("description", org.optString("description")).put("smallImageUrl", org.optString("smallImageUrl")));
            }
        }
        return StubResponse.envelope(new JSONObject().put("orglist", list));
    }
}
