package stubserver;

import java.io.File;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the remote reading-plan catalogue (R.string.remote_playlists_url) and its files.
 * GET /catalog/&lt;language&gt;.json lists the plans of data/usercontent/readingplans whose
 * playlist XML is in that language (its language-iso-639-1, matched with the language tag's first
 * part), titled, counted and described from the XML; /plans/&lt;file&gt; serves a plan's XML and
 * /images/&lt;file&gt; its pictures. The catalogue's banner and each plan's pictures come from
 * readingplans/catalog.json.
 */
public class ReadingPlanService implements StubService
{
    public static final String HOST = "readingplans.vendor.example";

    @Override
    public String[] hosts()
    {
        return new String[]{HOST};
    }

    @Override
    public StubResponse handle(StubRequest request) throws Exception
    {
        File dir = new File(StubServer.dataDir(), "usercontent/readingplans");
        String catalogLanguage = request.pathAfter("/catalog/");
        String plan = request.pathAfter("/plans/");
        String image = request.pathAfter("/images/");

        if (catalogLanguage != null && catalogLanguage.endsWith(".json"))
        {
            String language = catalogLanguage.substring(0, catalogLanguage.length() - 5).split("[-_]")[0].toLowerCase(Locale.ROOT);
            return catalog(dir, language);
        }
        if (plan != null && isPlainName(plan) && new File(dir, plan).isFile())
        {
            return StubResponse.file(new File(dir, plan), "text/xml; charset=utf-8");
        }
        if (image != null && isPlainName(image) && new File(dir, "images/" + image).isFile())
        {
            return StubResponse.file(new File(dir, "images/" + image), "image/png");
        }
        return null;
    }

    private StubResponse catalog(File dir, String language) throws Exception
    {
        JSONObject index = new JSONObject(StubServer.readText(new File(dir, "catalog.json")));
        String base = "https://" + HOST;

        JSONArray playlists = new JSONArray();
        JSONArray plans = index.getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++)
        {
            JSONObject entry = plans.getJSONObject(i);
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, entry.getString("file")));
            if (!language.equals(text(xml, "language-iso-639-1")))
            {
                continue;
            }
            playlists.put(new JSONObject()
                    .put("title", text(xml, "name"))
                    .put("sections", xml.getElementsByTagName("section").getLength())
                    .put("description", text(xml, "playlistDescription"))
                    .put("thumbnail", base + "/images/" + entry.getString("thumbnail"))
                    .put("thumbnailDark", base + "/images/" + entry.getString("thumbnailDark"))
                    .put("image", base + "/images/" + entry.getString("image"))
                    .put("file", base + "/plans/" + entry.getString("file")));
        }

        return StubResponse.json(new JSONObject()
                .put("banner", base + "/images/" + index.getString("banner"))
                .put("bannerDark", base + "/images/" + index.getString("bannerDark"))
                .put("playlists", playlists));
    }

    /** The text of the first element of that name, or "". */
    private static String text(Document xml, String tag)
    {
        NodeList nodes = xml.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    private static boolean isPlainName(String name)
    {
        return !name.isEmpty() && !name.contains("/") && !name.contains("..");
    }
}
