package stubserver;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Stand-in for the login server's push registration (UpdateRemoteMessagingEndpoint): it checks the
 * device's push token and SNS endpoint and confirms the endpoint (StubServer.requests() logs each).
 */
public class MessagingService implements StubService
{
    private static final String SNS_ENDPOINT_ARN = "arn:aws:sns:[a-z0-9-]+:\\d{12}:endpoint/[^/]+/[^/]+/[0-9a-fA-F-]+";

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
        if (token.isEmpty())
        {
            return StubResponse.envelopeError(LoginService.GENERAL_ERROR, "Missing device token");
        }
        if (!endpoint.matches(SNS_ENDPOINT_ARN))
        {
            return StubResponse.envelopeError(LoginService.GENERAL_ERROR, "Invalid endpoint: " + endpoint);
        }
        return StubResponse.envelope(new JSONObject().put("endpoint", endpoint));
    }
}
