package stubserver;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the on-demand catalogue API and its media URL exchange
 * (ondemand.vendor.example): GET /api/categories (the catalogue of data/menu/ondemand/catalog.json
 * in the requested language), GET /api/search (the ids of the programs whose title or
 * description holds the query), POST /media/<appId>/<sourceId> (a signed, playable URL for an
 * episode's source: at once for a free program, else only with a receipt or download token).
 */
public class OnDemandService implements StubService
{
    public static final String HOST = "ondemand.vendor.example";

    @Override
    public String[] hosts()
    {
        return new String[]{HOST};
    }

    @Override
    public StubResponse handle(StubRequest request) throws Exception
    {
        if (request.method.equals("GET") && request.path.equals("/api/categories"))
        {
            return StubResponse.json(catalog(request.param("language")));
        }
        if (request.method.equals("GET") && request.path.equals("/api/search"))
        {
            return StubResponse.json(search(request.param("language"), request.param("query")));
        }
        String source = request.pathAfter("/media/");
        if (request.method.equals("POST") && source != null)
        {
            return exchange(source, request.json());
        }
        return null;
    }

    private static JSONObject load() throws Exception
    {
        return new JSONObject(StubServer.readText(new File(StubServer.dataDir(), "menu/ondemand/catalog.json")));
    }

    private static boolean inLanguage(JSONObject program, String language)
    {
        String own = program.optString("language");
        return own.isEmpty() || language.isEmpty() || own.equalsIgnoreCase(language);
    }

    private static JSONObject catalog(String language) throws Exception
    {
        JSONObject catalog = load();
        JSONArray categories = catalog.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++)
        {
            JSONObject category = categories.getJSONObject(i);
            JSONArray programs = category.getJSONArray("programs");
            JSONArray kept = new JSONArray();
            for (int j = 0; j < programs.length(); j++)
            {
                if (inLanguage(programs.getJSONObject(j), language))
                {
                    kept.put(programs.getJSONObject(j));
                }
            }
            category.put("programs", kept);
        }
        return catalog;
    }

    private static JSONArray search(String language, String query) throws Exception
    {
        JSONArray result = new JSONArray();
        String needle = query.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty())
        {
            return result;
        }
        JSONArray categories = load().getJSONArray("categories");
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < categories.length(); i++)
        {
            JSONArray programs = categories.getJSONObject(i).getJSONArray("programs");
            for (int j = 0; j < programs.length(); j++)
            {
                JSONObject program = programs.getJSONObject(j);
                String text = (program.optString("title") + " " + program.optString("description")).toLowerCase(Locale.ROOT);
                if (inLanguage(program, language) && text.contains(needle) && seen.add(program.getInt("id")))
                {
                    result.put(new JSONObject().put("id", program.getInt("id")));
                }
            }
        }
        return result;
    }

    private static StubResponse exchange(String source, JSONObject body) throws Exception
    {
        String[] parts = source.split("/");
        int sourceId;
        try
        {
            sourceId = Integer.parseInt(parts[parts.length - 1]);
        }
        catch (NumberFormatException e)
        {
            return StubResponse.status(404, "Not Found");
        }
        JSONArray categories = load().getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++)
        {
            JSONArray programs = categories.getJSONObject(i).getJSONArray("programs");
            for (int j = 0; j < programs.length(); j++)
            {
                JSONObject program = programs.getJSONObject(j);
                JSONArray episodes = program.optJSONArray("episodes");
                for (int k = 0; episodes != null && k < episodes.length(); k++)
                {
                    JSONObject episode = episodes.getJSONObject(k);
                    if (episode.optInt("sourceId", -1) == sourceId && episode.optString("source").equals(body.optString("url")))
                    {
                        boolean free = !"catalog".equals(program.optString("source"));
                        boolean proof = !body.optString("receipt").isEmpty() || !body.optString("downloadToken").isEmpty();
                        if (!free && !proof)
                        {
                            return StubResponse.status(403, "Forbidden");
                        }
                        return StubResponse.json(new JSONObject().put("url", MenuContentService.sign(episode.getString("source"))));
                    }
                }
            }
        }
        return StubResponse.status(404, "Not Found");
    }
}
