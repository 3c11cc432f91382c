package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply of the stand-in server: status, content type and body.
 */
public final class StubResponse
{
    public final int status;
    public final String contentType;
    public final byte[] body;

    public StubResponse(int status, String contentType, byte[] body)
    {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** The login and org servers' success envelope: {"Error":false,"Response":response}. */
    public static StubResponse envelope(JSONObject response) throws JSONException
    {
        return json(new JSONObject().put("Error", false).put("Response", response));
    }

    /** The error envelope; code is the server's ErrorCode (LoginManagerHelper.SERVICE_RESPONSE_CODES). */
    public static StubResponse envelopeError(int code, String message) throws JSONException
    {
        JSONObject response = new JSONObject().put("ErrorCode", code).put("Error", message).put("InnerError", "");
        return json(new JSONObject().put("Error", true).put("Response", response));
    }

    /** Any JSON value (object or array) as the whole body. */
    public static StubResponse json(Object json)
    {
        return new StubResponse(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static StubResponse bytes(byte[] data, String contentType)
    {
        return new StubResponse(200, contentType, data);
    }

    public static StubResponse file(File file, String contentType) throws IOException
    {
        return bytes(Files.readAllBytes(file.toPath()), contentType);
    }

    public static StubResponse status(int status, String message)
    {
        return new StubResponse(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }
}
