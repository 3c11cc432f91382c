package stubserver;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Stand-in for the login server's URL exchange (POST ExchangeUrl/<type>?url=&t=), which a menu
 * action asks for before it opens a protected link: a signed-in user gets the link signed so the
 * content host serves it (MenuContentService.sign); links of other hosts come back unchanged.
 */
public class ExchangeUrlService implements StubService
{
    @Override
    public String[] hosts()
    {
        return new String[]{LoginService.HOST};
    }

    @Override
    public StubResponse handle(StubRequest request) throws Exception
    {
        String rest = request.pathAfter(LoginService.PREFIX);
        if (rest == null || !request.method.equals("POST") || !rest.toLowerCase(Locale.ROOT).startsWith("exchangeurl/"))
        {
            return null;
        }
        if (LoginService.accountForToken(request.json().optString("Token")) == null)
        {
            return StubResponse.envelopeError(LoginService.CLIENT_NOT_LOGGED_IN, "Client not logged in");
        }
        String url = request.param("url");
        if (url.isEmpty())
        {
            return StubResponse.envelopeError(LoginService.GENERAL_ERROR, "Missing url");
        }
        String host = new java.net.URI(url).getHost();
        String exchanged = MenuContentService.HOST.equalsIgnoreCase(host) ? MenuContentService.sign(url) : url;
        return StubResponse.envelope(new JSONObject().put("url", exchanged));
    }
}
