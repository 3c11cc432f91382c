/*
 * Static helpers that check the active network, build HttpURLConnection objects for JSON or
 * multipart POST requests, read a response body as text, show a network-unavailable alert, and
 * take or drop a Wi-Fi lock. The network checks share one ConnectivityManager, fetched from the
 * application context when the class loads. createUrlConnection sets the common headers and
 * two-minute timeouts. openUrlPOSTConnection builds on it, connects and writes a JSON body, and a
 * caller then reads the reply with readStringInput. getWifiLock only acquires a lock while the
 * active network is Wi-Fi, so releaseWifiLock has to accept null.
 */
package com.jalrafen.audiobible.util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class NetworkUtils
{
    // Private Static Data

    private static final ConnectivityManager _connectivityManager = (ConnectivityManager) BibleApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    // Private Constructors

    private NetworkUtils() {}

    // Public Methods (Static)

    public static boolean isConnected() throws SecurityException
    {
        NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as disconnected. A network that exists but is
        // not yet connected also yields false.
        return (networkInfo != null) && networkInfo.isConnected();
    }

    public static boolean isNetworkWifi() throws SecurityException
    {
        NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        // Only the active network's type is compared, not whether it is connected, so a Wi-Fi
        // network that is still connecting also returns true.
        return (networkInfo != null) && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkMobile() throws SecurityException
    {
        NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null) && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static int getNetworkType() throws SecurityException
    {
        NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        // -1 stands for no active network; any other value is a ConnectivityManager TYPE_ constant
        // such as TYPE_WIFI or TYPE_MOBILE.
        return networkInfo != null ? networkInfo.getType() : -1;
    }

    /**
     * Opens a connection, sends the whole multipart entity and returns the connection with the
     * request already written, so the caller only has to read the response. The entity's length
     * and content type are copied into request headers.
     */
    public static HttpURLConnection createMultiPartPostConnection(String urlString, HttpEntity httpEntity, String userAgent) throws IOException
    {
        URL url = new URL(urlString);
        HttpURLConnection connection = urlString.toLowerCase().startsWith("https") ?  (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // 2 * 60 * 1000 = 120000 ms, so both reading and connecting wait up to two minutes.
        connection.setReadTimeout(2 * 60 * 1000);
        connection.setConnectTimeout(2 * 60 * 1000);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Connection", "Keep-Alive");
        // Appending an empty string turns the long length into text. An Apache HttpEntity of
        // unknown size reports a negative length, which is sent as it is.
        connection.addRequestProperty("Content-length", httpEntity.getContentLength() + "");
        connection.addRequestProperty(httpEntity.getContentType().getName(), httpEntity.getContentType().getValue());
        // Every header and the request method must be set before connect(), because they cannot be
        // changed once the connection is open.
        connection.connect();
        // writeTo streams the entity directly into the request body.
        httpEntity.writeTo(connection.getOutputStream());
        return connection;
    }

    public static HttpURLConnection createUrlConnection(String urlString, String userAgent) throws IOException
    {
        HttpURLConnection connection = urlString.toLowerCase().startsWith("https") ? createSecureUrlConnection(urlString, userAgent) : createUnsecureUrlConnection(urlString, userAgent);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setReadTimeout(2 * 60 * 1000);
        connection.setConnectTimeout(2 * 60 * 1000);
        return connection;
    }

    private static HttpURLConnection createUnsecureUrlConnection(String urlString, String userAgent) throws IOException
    {
        URL url = new URL(urlString);
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Only casts what openConnection returns for an https URL; no extra TLS setup is done here.
     */
    private static HttpsURLConnection createSecureUrlConnection(String urlString, String userAgent) throws IOException
    {
        URL url = new URL(urlString);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        return connection;
    }

    /**
     * Sends postParams as a UTF-8 JSON body when it is given. When it is null, the method connects
     * and sends no body. The connection is returned already connected, ready for readStringInput.
     */
    public static HttpURLConnection openUrlPOSTConnection(String urlString, String userAgent, JSONObject postParams) throws IOException
    {
        HttpURLConnection connection = createUrlConnection(urlString, userAgent);
        String postScript = postParams != null ? new String(postParams.toString().getBytes(StandardCharsets.UTF_8)) : null;
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // The method and the do-output flag must be set before this call, because they cannot
        // change afterwards.
        connection.connect();
        if (postScript != null)
        {
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            try
            {
                writer.write(postScript);
            }
            finally
            {
                // The finally block runs even if write throws. It flushes buffered text into the
                // stream and then closes both the writer and the underlying stream, which ends the
                // request body.
                writer.flush();
                writer.close();
                os.close();
            }
        }
        return connection;
    }

    public static boolean isWebUrl(String url)
    {
        return (url != null) &&
               (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"));
    }

    /**
     * Shows a dialog whose single OK button only dismisses it. dataTypeCapitalized fills the
     * format argument of the message resource. The context must be able to show a window, such as
     * an Activity.
     */
    public static void displayNetworkNotAvailableDialog(Context context, String dataTypeCapitalized)
    {
        String title = context.getString(R.string.network_not_available);
        String message = context.getString(R.string.check_network_settings_msg_wrapper_format, dataTypeCapitalized);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setTitle(title).setMessage(message).setPositiveButton(context.getString(R.string.ok), null).show();
    }

    /**
     * Reads the whole body with the platform default charset and ends every line, including the
     * last, with "\n"; an empty body gives "". getInputStream throws for HTTP error statuses. The
     * reader is closed quietly in every case.
     */
    public static String readStringInput(HttpURLConnection connection) throws IOException
    {
        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null)
            {
                buffer.append(line).append("\n");
            }
        }
        finally
        {
            try
            {
                if (reader != null) reader.close();
            }
            catch (IOException ignored) {}
        }
        return buffer.toString();
    }

    /**
     * Returns a held lock only when the active network is Wi-Fi, and null otherwise. The lock is
     * tagged with the caller's class name. Because it is not reference counted, one release frees
     * it however many times acquire was called.
     */
    public static WifiManager.WifiLock getWifiLock(Context context)
    {
        WifiManager.WifiLock wifiLock = null;
        if (isNetworkWifi())
        {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(context.getClass().getName());
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }
        return wifiLock;
    }

    public static void releaseWifiLock(WifiManager.WifiLock wifiLock)
    {
        // Accepts the null that getWifiLock returns when not on Wi-Fi, and skips a lock that is
        // already released.
        if (wifiLock != null && wifiLock.isHeld())
        {
            wifiLock.release();
        }
    }
}
