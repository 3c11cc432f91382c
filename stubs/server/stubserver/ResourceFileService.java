package stubserver;

import java.io.File;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the resource store's file service (files.example/wop), with its data in
 * data/billing: the store catalog (catalog/<name>), the public files of free resources
 * (files/<catalog id>/<link>), the secure download of bought ones
 * (wopservice.svc/GetFile/<token>?sid=&iid=&f=) and promo codes (wopservice.svc/GetPromo?code=,
 * RedeemPromo?code=&id=, from promos.json). A file is public only when its resource has no SKU in
 * the catalog; a bought one needs a download token that the login server issued for that SKU.
 * Promo redemption, like the billing stand-in, grants nothing.
 */
public class ResourceFileService implements StubService
{
    public static final String HOST = "files.example";
    private static final String PREFIX = "/wop/";

    @Override
    public String[] hosts()
    {
        return new String[]{HOST};
    }

    @Override
    public StubResponse handle(StubRequest request) throws Exception
    {
        String rest = request.pathAfter(PREFIX);
        if (rest == null || !request.method.equals("GET"))
        {
            return null;
        }
        String[] segments = rest.split("/");
        if (segments[0].equals("catalog") && segments.length == 2)
        {
            return existing(new File(dir(), "catalog/" + segments[1]), "text/xml");
        }
        if (segments[0].equals("files") && segments.length == 3)
        {
            Element resource = findResource(segments[1], segments[2]);
            if (resource == null)
            {
                return StubResponse.status(404, "Not Found");
            }
            if (!text(resource, "Sku").isEmpty())
            {
                return StubResponse.status(403, "This file must be bought");
            }
            return file(resource, segments[2]);
        }
        if (segments[0].equals("wopservice.svc") && segments.length >= 2)
        {
            switch (segments[1].toLowerCase(Locale.ROOT))
            {
                case "getfile":
                    return getFile(segments.length > 2 ? segments[2] : "", request);
                case "getpromo":
                    return getPromo(request.param("code"));
                case "redeempromo":
                    return redeemPromo(request.param("code"), request.param("id"));
                default:
                    return null;
            }
        }
        return null;
    }

    private StubResponse getFile(String token, StubRequest request) throws Exception
    {
        Element resource = findResource(request.param("sid"), request.param("f"));
        if (resource == null || !text(resource, "Sku").equals(request.param("iid")))
        {
            return StubResponse.status(404, "Not Found");
        }
        if (token.isEmpty() || !LoginService.isDownloadToken(request.param("iid"), token))
        {
            return StubResponse.status(403, "Invalid download token");
        }
        return file(resource, request.param("f"));
    }

    private StubResponse getPromo(String code) throws Exception
    {
        JSONObject promo = findPromo(code);
        if (promo == null)
        {
            return StubResponse.status(404, "Unknown promo code");
        }
        return StubResponse.json(new JSONObject().put("selection", "promo:" + promo.getString("code"))
                .put("title", promo.optString("title")).put("message", promo.optString("message"))
                .put("resources", promo.getJSONArray("resources")));
    }

    private StubResponse redeemPromo(String code, String resourceId) throws Exception
    {
        JSONObject promo = findPromo(code);
        if (promo == null)
        {
            return StubResponse.status(404, "Unknown promo code");
        }
        JSONArray resources = promo.getJSONArray("resources");
        for (int i = 0; i < resources.length(); i++)
        {
            if (resources.getString(i).equals(resourceId))
            {
                return StubResponse.status(410, "This promo code has no redemptions left");
            }
        }
        return StubResponse.status(400, "That resource is not part of this promo");
    }

    private JSONObject findPromo(String code) throws Exception
    {
        JSONArray promos = new JSONArray(StubServer.readText(new File(dir(), "promos.json")));
        for (int i = 0; i < promos.length(); i++)
        {
            if (promos.getJSONObject(i).optString("code").equalsIgnoreCase(code))
            {
                return promos.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The catalog resource whose Link url is the file name, in the catalog with that Id.
     */
    private Element findResource(String catalogId, String fileName) throws Exception
    {
        File[] catalogs = new File(dir(), "catalog").listFiles();
        for (int c = 0; catalogs != null && c < catalogs.length; c++)
        {
            Document catalog = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(catalogs[c]);
            if (!text(catalog.getDocumentElement(), "Id").equals(catalogId))
            {
                continue;
            }
            NodeList resources = catalog.getElementsByTagName("Resource");
            for (int i = 0; i < resources.getLength(); i++)
            {
                Element resource = (Element) resources.item(i);
                NodeList links = resource.getElementsByTagName("Link");
                if (links.getLength() > 0 && ((Element) links.item(0)).getAttribute("url").equals(fileName))
                {
                    return resource;
                }
            }
        }
        return null;
    }

    private StubResponse file(Element resource, String fileName) throws Exception
    {
        String type = ((Element) resource.getElementsByTagName("Link").item(0)).getAttribute("type");
        return existing(new File(dir(), "files/" + fileName), type.isEmpty() ? "application/octet-stream" : type);
    }

    private static StubResponse existing(File file, String contentType) throws Exception
    {
        if (!file.isFile() || file.getName().startsWith("."))
        {
            return StubResponse.status(404, "Not Found");
        }
        return StubResponse.file(file, contentType);
    }

    private static String text(Element element, String tag)
    {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    private static File dir()
    {
        return new File(StubServer.dataDir(), "billing");
    }
}
