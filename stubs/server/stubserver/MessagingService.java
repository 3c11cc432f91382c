package stubserver;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the login server's push registration (UpdateRemoteMessagingEndpoint): it keeps, in
 * memory, each device's push token and SNS endpoint, replacing the previous endpoint the app names.
 */
public class MessagingService implements StubService
{
    private static final String SNS_ENDPOINT_ARN = "arn:aws:sns:[a-z0-9-]+:\\d{12}:endpoint/[^/]+/[^/]+/[0-9a-fA-F-]+";

    /** Registrations by endpoint ARN: {token, AppID, ClientID, DeviceID}. */
    private static final Map<String, JSONObject> _endpoints = new LinkedHashMap<>();

    @Override
    public String[] hosts()
    {
        return new String[]{LoginService.HOST};
    }

    @Override
    public StubResponse handle(StubRequest request) throws Exception
    {
        String rest = request.pathAfter(LoginService.PREFIX);
        if (rest == null || !request.method.equals("POST")
                || !rest.split("/")[0].toLowerCase(Locale.ROOT).equals("updateremotemessagingendpoint"))
        {
            return null;
        }
        String token = request.param("t");
        String endpoint = request.param("e");
        String previous = request.param("oe");
        if (token.isEmpty())
        {
            return StubResponse.envelopeError(LoginService.GENERAL_ERROR, "Missing device token");
        }
        if (!endpoint.matches(SNS_ENDPOINT_ARN))
        {
            return StubResponse.envelopeError(LoginService.GENERAL_ERROR, "Invalid endpoint: " + endpoint);
        }
        JSONObject params = request.json();
        JSONObject registration = new JSONObject()
                .put("token", token)
                .put("AppID", params.optString("AppID"))
                .put("ClientID", params.optString("ClientID"))
                .put("DeviceID", params.optString("DeviceID"));
        synchronized (_endpoints)
        {
            if (!previous.isEmpty() && !previous.equals(endpoint))
            {
                _endpoints.remove(previous);
            }
            _endpoints.put(endpoint, registration);
        }
        return StubResponse.envelope(new JSONObject().put("endpoint", endpoint));
    }
}
