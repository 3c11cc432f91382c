/*
 * Wraps the HTTPS calls the login code makes to its login and organisation services, plus file
 * downloads, and turns each reply into a ServiceResponse or a local file path. The request methods
 * build an endpoint with buildEndPoint, open a GET, JSON POST or multipart POST connection tagged
 * with getUserAgent, and then hand it to processRequest. processRequest reads the JSON envelope,
 * fills the response and disconnects. Failures are reported through errorCode and errorMessage
 * instead of being thrown, except that getAppContentFromServer throws ContentNotAvailableException
 * on a 404. The download methods stream the body into a temp file in the cache directory and
 * return its path, or null.
 */
package com.jalrafen.audiobible.login;

import android.os.Build;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkHelper
{

    private static Logger _logger;

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private NetworkHelper()
    {
    }

    /**
     * Creates the logger on first use, so nothing is built while the class loads.
     */
    private static Logger getLogger()
    {
        if (_logger == null)
        {
            _logger = LoggerFactory.getLogger(NetworkHelper.class);
        }
        return _logger;
    }

    /**
     * Base address for every login-service call; buildEndPoint appends a method path after a
     * slash.
     */
    private static final String LOGINSERVER = "https://apps.vendor.example/LoginService/LoginService.svc";

    // *********  External facing URL for Orgs ********* //
    private static final String ORGSERVER = "https://orgs.vendor.example/OrgServer/OrgService.svc";


    //
    // ******************************* JSON SERVER RESPONSE CODE  ******************************* //
    //
    public static class ServiceResponse
    {
        /**
         * Zero means success; otherwise it holds the server's ErrorCode, the HTTP status, 123
         * after a processing exception, or -1 after an exception in a sender.
         */
        public int errorCode;
        /**
         * Starts as empty rather than null, so the InnerError suffix can be appended without a
         * null check.
         */
        public String errorMessage = "";
        /**
         * Set only on a successful reply, to the envelope's Response object; it stays null on any
         * error.
         */
        public JSONObject data;
        public boolean isError()
        {
            return (errorCode != 0);
        }


    }

    //
    // ******************************* HTTP CONNECTION STUFF ******************************* //
    //

    private static ServiceResponse processRequest(HttpURLConnection connection)
    {
        // A fresh response has errorCode 0, so it counts as success unless a branch below changes
        // it.
        ServiceResponse response = new ServiceResponse();

        try
        {
            //
            // ************ RESPONSE CODE ************ //
            //
            int response_code = connection.getResponseCode();

            // Only a 200 status is parsed as JSON; any other status skips the body entirely.
            if (response_code == HttpURLConnection.HTTP_OK)
            {
                //
                // ************ READ RESPONSE ************ //
                //

                String responseServer = FileUtils.read(connection.getInputStream());

                // If the read gives null, the response is returned with errorCode 0 and data null,
                // so callers must check data too.
                if (responseServer != null)
                {
                    JSONObject o = new JSONObject(responseServer);

                    // getBoolean and getJSONObject throw if Error or Response is missing; the
                    // catch block then reports code 123.
                    boolean isError = o.getBoolean("Error");
                    JSONObject responseJSON = o.getJSONObject("Response");


                    if (isError)
                    {
                        // optInt returns 0 when ErrorCode is absent, and with code 0 isError()
                        // reports false even though Error was true.
                        response.errorCode = responseJSON.optInt("ErrorCode");
                        response.errorMessage = LoginManagerHelper.getMessageFromServerCode(response.errorCode, responseJSON.optString("Error"));

                        // optString gives an empty string when InnerError is absent, so the suffix
                        // is added only when the server sent text, for example "Bad token :
                        // expired".
                        String innerError = responseJSON.optString("InnerError");

                        if (!innerError.isEmpty())
                        {
                            response.errorMessage += " : " + innerError;
                        }

                    }
                    else
                    {
                        response.data = responseJSON;
                        // The value is passed to Thread.sleep, which counts in milliseconds, so
                        // the caller's thread pauses that long before it returns with data already
                        // set.
                        if (responseJSON.has("ServerBusyBackOffMS"))
                        {
                            int seconds = responseJSON.optInt("ServerBusyBackOffMS");
                            Thread.sleep(seconds);
                        }

                    }

                }


            }
            else
            {
                // A non-200 status becomes the error code, so a 500 reply gives errorCode 500 with
                // the HTTP reason phrase as its message.
                response.errorCode = response_code;
                response.errorMessage = connection.getResponseMessage();

            }

        }
        catch (Exception e)
        {
            getLogger().error("processResponse error", e);
            // Covers JSON parse errors, I/O errors while reading, and an interrupted sleep.
            response.errorCode = 123;
            response.errorMessage = "Error Processing request: " + e.getLocalizedMessage();


        }
        finally
        {
            // processRequest always disconnects the connection it was given, even on failure, so
            // callers must not use it afterwards.
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return response;
    }


    //
    //  ********* utility functions ********* //
    //

    public static String urlParameterEncoder(String parameter)
    {
        try
        {
            // A null parameter is returned as null, and an encoding failure returns the input
            // unencoded.
            if (parameter != null)
            {
                parameter = URLEncoder.encode(parameter,"utf-8");
            }

        }
        catch (UnsupportedEncodingException e)
        {
            getLogger().error("Error encoding parameter: " + parameter, e);
        }

        return parameter;

    }

    /**
     * Takes the method path first and the base second, and returns base + "/" + method; a base
     * that does not start with https is only logged, and the call goes on.
     */
    private static String buildEndPoint(String method, String url)
    {
        if (!url.startsWith("https"))
        {
            getLogger().error("Login server connection is NOT secure: " + url);
        }

        return String.format("%s/%s", url, method);
    }

    //
    // ***************************** GET CONNECTION ***************************** //
    //
    public static HttpURLConnection createGETConnection(String url) throws IOException
    {
        // NetworkUtils sets up the connection with this app's User-Agent; connect() then opens it
        // before the caller asks for a response.
        HttpURLConnection urlConnection = NetworkUtils.createUrlConnection(url, getUserAgent());
        urlConnection.setRequestMethod("GET");

        urlConnection.connect();

        return urlConnection;
    }

    // ***************************** ORGS ***************************** //
    //
    // Send a GET request to the server. This simple request is just passing over request parameters in the http string.
    // It returns a response to the Caller
    //
    public static ServiceResponse sendGETRequestToOrgServer(String url)
    {
        ServiceResponse response = null;

        try
        {
            // The url argument is the method path plus query, placed after the
            // organisation-service base.
            HttpURLConnection urlConnection = createGETConnection(buildEndPoint(url, ORGSERVER));

            response = processRequest(urlConnection);
        }
        catch (Exception e)
        {
            getLogger().error("sendGETRequestToOrgServer error", e);
            response = new ServiceResponse();
            // -1 marks a failure that happened before processRequest ran, such as a failed
            // connect, since processRequest catches its own errors.
            response.errorCode = -1;
            response.errorMessage = e.getLocalizedMessage();
        }

        return response;
    }



    //
    // ***************************** LOGIN SERVER ***************************** //
    //
    public static ServiceResponse sendGETRequestToServer(String url)
    {
        ServiceResponse response = null;

        try
        {
            // Same flow as the organisation call, but against the login-service base.
            HttpURLConnection urlConnection = createGETConnection(buildEndPoint(url, LOGINSERVER));

            response = processRequest(urlConnection);
        }
        catch (Exception e)
        {
            getLogger().error("sendGETRequestToServer error", e);
            response = new ServiceResponse();
            response.errorCode = -1;
            response.errorMessage = e.getLocalizedMessage();
        }

        return response;
    }


    //
    // Send a POST request to the server. The JSON data is the data passed over.
    // response back to the calling function
    //
    public static ServiceResponse sendPOSTRequestToServer(String url, JSONObject parameters)
    {
        ServiceResponse response = null;

        try
        {
            // NetworkUtils sends the JSON parameters as the request body and returns the open
            // connection.
            HttpURLConnection urlConnection = NetworkUtils.openUrlPOSTConnection(buildEndPoint(url, LOGINSERVER), getUserAgent(), parameters);

            response = processRequest(urlConnection);
        }
        catch (Exception e)
        {
            getLogger().error("sendPOSTRequestToServer error", e);
            response = new ServiceResponse();
            response.errorCode = -1;
            response.errorMessage = e.getLocalizedMessage();
        }

        return response;
    }


    /**
     * Posts feedback as a multipart form to the PutAppFeedback method; the attached file is
     * removed after a reply is processed.
     */
    public static ServiceResponse postUserFeedback( Feedback feedback,  JSONObject clientInfo)
    {
        HttpURLConnection urlConnection = null;
        ServiceResponse response = null;

        try
        {

            String fileHttpString = "PutAppFeedback";

            String url = buildEndPoint(fileHttpString, LOGINSERVER);

            //
            // ********* build request ****************** //
            //
            // The builder is used to build the final data to send to the server.
            MultipartEntityBuilder postContent = MultipartEntityBuilder.create();

            postContent.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            String clientText = new String(clientInfo.toString().getBytes(StandardCharsets.UTF_8));
            String itemText = new String(feedback.getAsJSONObject().toString().getBytes(StandardCharsets.UTF_8));

            // Only the ClientInfo part is URL-encoded before it is added; the Feedback JSON goes
            // in as it is.
            postContent.addTextBody("ClientInfo", urlParameterEncoder(clientText), ContentType.APPLICATION_JSON);
            postContent.addTextBody("Feedback", itemText, ContentType.APPLICATION_JSON);

            if (feedback.hasFile())
            {
                File dataFile = new File(feedback.getFile());
                postContent.addBinaryBody("file", dataFile);
            }

            // The built multipart entity is written by NetworkUtils, and processRequest reads the
            // reply.
            urlConnection = NetworkUtils.createMultiPartPostConnection(url, postContent.build(), getUserAgent());

            response = processRequest(urlConnection);


            // The feedback file is deleted only after processRequest returns; if an exception is
            // thrown earlier, the file stays on disk.
            if (feedback.hasFile())
            {
                new File(feedback.getFile()).delete();
            }


        }
        catch (Exception e)
        {
            getLogger().error("postUserFeedback error", e);
            response = new ServiceResponse();
            response.errorCode = -1;
            response.errorMessage = e.getLocalizedMessage();
        }
        finally
        {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

        return response;
    }


    //
    // ***************************** DATABASE SYNC REQUEST ***************************** //
    //
    // method is one of the service endpoints, ie: PutAppActivities
    // clientInfo and the item are sent as JSON; if the item is a file it is zipped and attached.
    // Returns null when the item's file does not exist.
    //
    public static ServiceResponse sendUserContentToServer(String method, JSONObject clientInfo, UserContentItem item )
    {
        HttpURLConnection urlConnection = null;
        ServiceResponse response = null;

        try
        {
            String fullUrl = buildEndPoint(method, LOGINSERVER);

            //
            // ********* build request ****************** //
            //
            // The builder is used to build the final data to send to the server.
            MultipartEntityBuilder postContent = MultipartEntityBuilder.create();

            postContent.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            String dataFileToBeSent = null;

            // With a null clientInfo, no parts are added and item is never read, so an empty
            // multipart body is posted.
            if (clientInfo != null)
            {
                postContent.addTextBody("ClientInfo", clientInfo.toString(), ContentType.APPLICATION_JSON);

                postContent.addTextBody("UserContentItem", item.getAsJSONObject().toString(), ContentType.APPLICATION_JSON);

                // Only items that are files and not marked deleted get an attachment; deleted
                // items send just their JSON.
                if (item.isFile && !item.isDeleted)
                {
                    File dataFile = new File(item.localFilename);

                    if (dataFile.exists())
                    {
                        // The zip sits beside the source file, so "notes.dat" becomes
                        // "notes.dat.zip".
                        dataFileToBeSent = item.localFilename + ".zip";
                        FileUtils.zip(new String[]{item.localFilename}, dataFileToBeSent);
                        dataFile = new File(dataFileToBeSent);

                        postContent.addBinaryBody("file", dataFile);
                    }
                    else
                    {
                        getLogger().error(String.format("Sync error: file does not exist : %s", item.localFilename));
                        // No connection has been opened yet, so the finally block has nothing to
                        // disconnect.
                        return null;
                    }
                }
            }

            // The zip must be complete before the entity is built, because the file part is read
            // from disk.
            urlConnection = NetworkUtils.createMultiPartPostConnection(fullUrl, postContent.build(), getUserAgent());

            response = processRequest(urlConnection);

            // delete the zip file
            if (dataFileToBeSent != null)
            {
                // The temporary zip is deleted only after a reply is processed; an exception
                // before this point leaves it behind.
                new File(dataFileToBeSent).delete();
            }

        }
        catch (Exception e)
        {
            getLogger().error("sendPOSTRequestToServer error", e);
            response = new ServiceResponse();
            response.errorCode = -1;
            response.errorMessage = e.getLocalizedMessage();
        }
        finally
        {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

        return response;
    }

    // **********************************************************************************************//
    // *******************************    CONTENT DOWNLOAD REQUESTS  ********************************* //
    // **********************************************************************************************//


    public static String URLEncodeItem(String item)
    {
        // Unlike urlParameterEncoder, this returns an empty string when encoding fails, so "a b&c"
        // becomes "a+b%26c", and a failure becomes "".
        String outcome = "";

        try
        {
            outcome = URLEncoder.encode(item, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // do nothing.
        }

        return outcome;
    }


    /**
     * Thrown only when content download gets a 404, so callers can tell missing content apart from
     * other failures.
     */
    public static class ContentNotAvailableException extends Exception
    {
        public ContentNotAvailableException(String msg)
        {
            this(msg, null);
        }

        public ContentNotAvailableException(String msg, Exception inner)
        {
            super(msg, inner);
        }
    }


    /**
     * Returns an open connection for the caller to read and disconnect, or null if connecting
     * threw an IOException.
     */
    public static HttpURLConnection getAppContentFromServer(String itemID, String downloadToken) throws ContentNotAvailableException
    {
        int response_code;
        String url;

        String appID = LoginManager.getAppLoginServerID();

        // The session's login token goes into the u query parameter without being passed through
        // URLEncodeItem.
        String token = LoginManager.manager().getUserSession().getLoginToken();

        // With appID "A7", itemID "x y" and download token "t1", the path is
        // "GetAppContentItem/A7?id=x+y&t=t1&u=" followed by the session token.
        url = String.format("GetAppContentItem/%s?id=%s&t=%s&u=%s", appID, URLEncodeItem(itemID), URLEncodeItem(downloadToken), token);


        url = buildEndPoint(url, LOGINSERVER);

        HttpURLConnection urlConnection = null;

        try
        {
            urlConnection = createGETConnection(url);

            response_code = urlConnection.getResponseCode();

            if (response_code != HttpURLConnection.HTTP_OK)
            {
                getLogger().error("Error received while downloading app content: " + urlConnection.getResponseMessage());
                // Only a 404 disconnects and throws; other non-OK statuses are logged, and the
                // connection is still returned.
                if (response_code == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    urlConnection.disconnect();
                    throw new ContentNotAvailableException("Content Not Available.");
                }
            }
        }
        catch (IOException e)
        {
            // An IOException is logged and not rethrown, so the return value may be null or a
            // connection whose response failed.
            getLogger().error("getAppContentFromServer", e);
        }

        return urlConnection;
    }


    //
    // ********************************** GET USER FILE *************************************************
    //

    public static String downloadFile(String url)
    {
        // Downloads url with a GET into a new temp file and returns its absolute path, or null on
        // a non-200 status or an I/O error.
        String outcome = null;
        HttpURLConnection urlConnection = null;

        try
        {
            // The temp file is created in the storage manager's cache directory before the request
            // is sent.
            File localFile = File.createTempFile("serverfile", ".tmp", new File(Managers.get(StorageManager.class).getCachePath()));

            urlConnection = createGETConnection(url);

            int server_response_code = urlConnection.getResponseCode();

            if (server_response_code == HttpURLConnection.HTTP_OK)
            {
                InputStream in = urlConnection.getInputStream();

                byte[] buffer = new byte[65536];

                FileOutputStream out = new FileOutputStream(localFile);
                try
                {
                FileDescriptor fd = out.getFD();
                // read returns -1 at end of stream, so the loop writes every chunk of up to 64 KiB
                // until then and skips zero-length reads.
                int count = 0;

                // read in the data.
                while ( (count = in.read(buffer)) >= 0)
                {
                    if (count > 0)
                    {
                        out.write(buffer, 0, count);
                    }

                }

                // Flush how we like
                out.flush();
                // sync forces the written bytes to storage, so the file behind the returned path
                // is complete on disk.
                fd.sync();
                }
                finally
                {
                    // Closing in finally releases the file handle even if a write or sync throws.
                    out.close();
                }

                // all was good - so we will return the filename.
                if (localFile.exists())
                {
                    outcome = localFile.getAbsolutePath();
                }

            }


        }

        // get the exceptions coming from HTTP.
        catch (IOException e)
        {
            getLogger().error("getUserFileFromServer", e);
        }
        finally
            {
                // Disconnecting here also covers the non-200 path, where the input stream is never
                // opened.
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }

        return outcome;

    }

    /**
     * Same temp-file download as downloadFile, but fetched with a multipart POST of ClientInfo and
     * the item's JSON to the given login-service method.
     */
    public static String getUserFileFromServer( String method, JSONObject clientInfo, UserContentItem item )
    {
        String fullUrl = buildEndPoint(method, LOGINSERVER);

        //
        // ********* build request ****************** //
        //
        // The builder is used to build the final data to send to the server.
        MultipartEntityBuilder postContent = MultipartEntityBuilder.create();

        postContent.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        // The item is serialized only when clientInfo is present; otherwise an empty form is
        // posted.
        if (clientInfo != null)
        {
            postContent.addTextBody("ClientInfo", clientInfo.toString(), ContentType.APPLICATION_JSON);
            postContent.addTextBody("UserContentItem", item.getAsJSONObject().toString(), ContentType.APPLICATION_JSON);
        }

        String outcome = null;
        HttpURLConnection urlConnection = null;

        try
        {
            // The entity is built outside the try, so anything it throws there is not caught here.
            File localFile = File.createTempFile("serverfile", ".tmp", new File(Managers.get(StorageManager.class).getCachePath()));

            urlConnection = NetworkUtils.createMultiPartPostConnection(fullUrl, postContent.build(), getUserAgent());

            // getResponseCode waits for the server's reply to the posted form.
            int server_response_code = urlConnection.getResponseCode();

            if (server_response_code == HttpURLConnection.HTTP_OK)
            {
                InputStream in = urlConnection.getInputStream();

                byte[] buffer = new byte[65536];

                FileOutputStream out = new FileOutputStream(localFile);
                try
                {
                FileDescriptor fd = out.getFD();
                int count = 0;

                // read in the data.
                while ( (count = in.read(buffer)) >= 0)
                {
                    if (count > 0)
                    {
                        out.write(buffer, 0, count);
                    }

                }

                // Flush how we like
                out.flush();
                fd.sync();
                }
                finally
                {
                    out.close();
                }

                // all was good - so we will return the filename.
                if (localFile.exists())
                {
                    outcome = localFile.getAbsolutePath();
                }

            }


        }

            // get the exceptions coming from HTTP.
        catch (IOException e)
        {
            getLogger().error("getUserFileFromServer", e);
        }
        finally
        {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

        return outcome;

    }


    // ************************************************************************
    // ********************** UTILS  ******************************************
    //

    public static String getUserAgent()
    {
        // Falls back to "Android" if reading the version, app ID or build fields throws.
        String agent = "Android";

        try
        {
            String pkgVersion = BibleApplication.getVersion();

            String appID = LoginManagerHelper.getAppLoginServerID();

            // Produces a value shaped like "APPID/1.2 (device [model (product)]; kernel (release)
            // API v30)".
            agent = String.format("%s/%s (%s; %s)", appID, pkgVersion,
                    Build.DEVICE + " [" + Build.MODEL + " (" + Build.PRODUCT + ")]",
                    System.getProperty("os.version") + " (" + Build.VERSION.RELEASE + ") API v" + Build.VERSION.SDK_INT);

        }
        catch (Exception e)
        {
        }

        return agent;

    }
}
