package stubserver;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the media server's Bible audio (host media.vendor.example), which DownloadService
 * calls. POST /mediaserver/api/BibleAudio/GetBibleAudioLink takes the request's JSON (AudioFile,
 * Receipt, DownloadToken, ...) and answers {"url": ...} for a file of data/bible/audio; a request
 * that carries neither a receipt nor a download token (nothing bought) gets 403 unless
 * data/bible/free-audio.txt (one file name a line) names the file, an unknown file 404.
 * GET /mediaserver/audio/&lt;file&gt; serves the file.
 */
public class MediaAudioService implements StubService
{
    public static final String HOST = "media.vendor.example";
    private static final String LINK_PATH = "/mediaserver/api/BibleAudio/GetBibleAudioLink";
    private static final String AUDIO_PREFIX = "/mediaserver/audio/";

    @Override
    public String[] hosts()
    {
        return new String[]{HOST};
    }

    @Override
    public StubResponse handle(StubRequest request) throws Exception
    {
        if (request.path.equalsIgnoreCase(LINK_PATH) && request.method.equals("POST"))
        {
            JSONObject params = request.json();
            if (params.optString("Receipt").isEmpty() && params.optString("DownloadToken").isEmpty() && !free(params.optString("AudioFile")))
            {
                return StubResponse.status(403, "Forbidden");
            }
            File file = audioFile(params.optString("AudioFile"));
            if (file == null)
            {
                return StubResponse.status(404, "Not Found");
            }
            return StubResponse.json(new JSONObject().put("url", "https://" + HOST + AUDIO_PREFIX + file.getName()));
        }

        String name = request.pathAfter(AUDIO_PREFIX);
        if (name != null && request.method.equals("GET"))
        {
            File file = audioFile(name);
            return file != null ? StubResponse.file(file, "audio/mpeg") : StubResponse.status(404, "Not Found");
        }
        return null;
    }

    private static boolean free(String name) throws Exception
    {
        return List.of(StubServer.readText(new File(StubServer.dataDir(), "bible/free-audio.txt")).split("\n")).contains(name);
    }

    /** The audio file of that plain name, or null. */
    private static File audioFile(String name)
    {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith("."))
        {
            return null;
        }
        File file = new File(new File(StubServer.dataDir(), "bible/audio"), name);
        return file.isFile() ? file : null;
    }
}
