package stubserver;

import java.io.File;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the store support server (storesupport.example): receipt validation for the Google
 * and Amazon stores, and the list of subscriptions an app offers. The stores themselves can't be
 * asked here, so no receipt is ever confirmed: a well-formed receipt gets 402 "not verified", a
 * missing or unreadable one 400. Subscriptions come from data/billing/subscriptions.json.
 */
public class StoreSupportService implements StubService
{
    public static final String HOST = "storesupport.example";
    private static final String PREFIX = "/storesupport/api/";

    @Override
    public String[] hosts()
    {
        return new String[]{HOST};
    }

    @Override
    public StubResponse handle(StubRequest request) throws Exception
    {
        String rest = request.pathAfter(PREFIX);
        if (rest == null)
        {
            return null;
        }
        String[] segments = rest.split("/");
        switch (segments[0].toLowerCase(Locale.ROOT))
        {
            case "validategoogle":
            case "validateamazon":
                return request.method.equals("POST") ? validate(request.json()) : null;
            case "availablesubscription":
                return segments.length >= 3 && request.method.equals("GET")
                        ? subscriptions(segments[1], segments[2], request.param("flags")) : null;
            default:
                return null;
        }
    }

    private StubResponse validate(JSONObject params)
    {
        String receipt = params.optString("storeReceipt");
        if (receipt.isEmpty())
        {
            return StubResponse.status(400, "Missing receipt");
        }
        JSONObject decoded;
        try
        {
            decoded = new JSONObject(new String(Base64.getDecoder().decode(receipt), java.nio.charset.StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            return StubResponse.status(400, "Malformed receipt");
        }
        if (!decoded.optString("Product").equalsIgnoreCase(params.optString("sku")) && !params.optString("sku").isEmpty())
        {
            return StubResponse.status(400, "The receipt is for another product");
        }
        return StubResponse.status(402, "The store did not confirm the purchase");
    }

    /**
     * The subscriptions for the app's package and store; unpublished ones only with the
     * "showunpublished" flag.
     */
    private StubResponse subscriptions(String packageName, String store, String flags) throws Exception
    {
        JSONArray all = new JSONArray(StubServer.readText(new File(StubServer.dataDir(), "billing/subscriptions.json")));
        boolean showUnpublished = flags.toLowerCase(Locale.ROOT).contains("showunpublished");
        JSONArray offered = new JSONArray();
        for (int i = 0; i < all.length(); i++)
        {
            JSONObject subscription = all.getJSONObject(i);
            if (subscription.optString("packageName").equals(packageName)
                    && contains(subscription.optJSONArray("stores"), store)
                    && (showUnpublished || subscription.optBoolean("published", true)))
            {
                JSONObject reply = new JSONObject(subscription.toString());
                reply.remove("packageName");
                reply.remove("stores");
                reply.remove("published");
                offered.put(reply);
            }
        }
        return StubResponse.json(offered);
    }

    private static boolean contains(JSONArray values, String value)
    {
        for (int i = 0; values != null && i < values.length(); i++)
        {
            if (values.optString(i).equalsIgnoreCase(value))
            {
                return true;
            }
        }
        return false;
    }
}
