/*
 * Wraps Android connectivity checks, Wi-Fi lock handling and HttpURLConnection setup and reading
 * as static helpers. Every network check reads the active NetworkInfo from one ConnectivityManager
 * fetched when the class is initialized, so ExternalResourceProvider must already have a context
 * before any member is first used. A connection from createUrlConnection is configured but not yet
 * connected; the caller connects it and then drains the body, for example with writeInputToFile or
 * readStringInput. getWifiLock and releaseWifiLock are meant to bracket a transfer.
 */
package com.jalrafen.resourcelib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

public class NetworkUtils {
	
	private NetworkUtils() {}
	
	/**
	 * Resolved once in the static initializer; if getContext() returns null at that moment, class
	 * initialization throws and every later use of this class fails too.
	 */
	private static final ConnectivityManager _connectivityManager = (ConnectivityManager) ExternalResourceProvider.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	
	/**
	 * No active network gives false rather than an exception, and so does a network that exists
	 * but is still connecting.
	 */
	public static boolean isConnected() {
    	NetworkInfo activeNetworkInfo = _connectivityManager.getActiveNetworkInfo();
    	return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
	
	/**
	 * Checks only the type of the active network, not whether it is connected, so a Wi-Fi network
	 * that is still connecting counts as Wi-Fi.
	 */
	public static boolean isNetworkWifi() {
    	NetworkInfo activeNetworkInfo = _connectivityManager.getActiveNetworkInfo();
    	return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
	
	public static boolean isNetworkMobile() {
    	NetworkInfo activeNetworkInfo = _connectivityManager.getActiveNetworkInfo();
    	return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }
	
	/**
	 * Returns one of the ConnectivityManager TYPE_ constants, or -1 when there is no active
	 * network.
	 */
	public static int getNetworkType() {
    	NetworkInfo activeNetworkInfo = _connectivityManager.getActiveNetworkInfo();
    	if (activeNetworkInfo != null)
    		return activeNetworkInfo.getType();
    	return -1;
    }
    
	/**
	 * Acquires a lock only when the active network is Wi-Fi and returns null otherwise;
	 * releaseWifiLock accepts that null. Because the lock is not reference counted, one release
	 * undoes any number of acquires on it.
	 */
	public static WifiLock getWifiLock()
	{
		WifiLock wifiLock = null;
		if (isNetworkWifi()) {
			WifiManager wm = (WifiManager) ExternalResourceProvider.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// The lock is tagged with the provider class name; requireNonNull turns a missing
			// Wi-Fi service into a NullPointerException here.
			wifiLock = Objects.requireNonNull(wm).createWifiLock(ExternalResourceProvider.class.getName());
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
		}
		return wifiLock;
	}
	
	public static void releaseWifiLock(WifiLock wifiLock)
	{
		// Null or already released locks are ignored, so this can be called unconditionally after
		// getWifiLock.
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
	}
	
	/**
	 * Streams the response body into file, replacing any earlier content, and returns true only if
	 * at least one byte arrived; an empty body still leaves an empty file.
	 */
	public static boolean writeInputToFile(HttpURLConnection urlConnection, File file) throws IOException
	{
		boolean gotData = false;
	    int read = 0;
	    int totalread = 0;
	    byte[] dataBufferArray = new byte[65536]; // 64K
	    FileOutputStream fileStream = null;
		
		try {
		    fileStream = new FileOutputStream(file);
			FileDescriptor fdDescriptor = fileStream.getFD();
			InputStream in = urlConnection.getInputStream();
		    // read returns -1 at end of stream; zero-length reads write nothing but keep the loop
		    // going.
		    while ( (read = in.read(dataBufferArray)) >= 0) {
		        if (read > 0) {
		        	fileStream.write(dataBufferArray, 0, read);
		        }
		        totalread += read;
		    }
       		// Flushing and then syncing the descriptor forces the bytes onto the storage device
       		// before close, so the file is complete on disk when true is returned.
       		fileStream.flush();
			fdDescriptor.sync();
       		if (totalread > 0)
       			gotData = true;
		} finally {
			if (fileStream != null)
				fileStream.close();
		}
		return gotData;
	}
	
	/**
	 * Rejoins the lines with "\n", so "\r\n" endings become "\n" and any non-empty body ends with
	 * a newline. The bytes are decoded with the platform default charset.
	 */
	public static String readStringInput(HttpURLConnection urlConnection) throws IOException
	{
		StringBuilder response = new StringBuilder();
		String inputLine = "";
		
		try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
			while ((inputLine = in.readLine()) != null) {
			    response.append(inputLine);
			    response.append("\n");
			}
		}
		return response.toString();
	}
	
	/**
	 * Percent-encodes a query value as UTF-8, e.g. "a b&c" becomes "a+b%26c". Should the charset
	 * be unsupported, the input comes back unchanged.
	 */
	public static String urlParameterEncoder(String original) {
		String encoded = original;
		try {
			encoded = URLEncoder.encode(original, "utf-8");
		} catch (UnsupportedEncodingException e) { } 
		return encoded;
	}
	
	/**
	 * The "https" prefix test ignores case; every other scheme takes the plain variant.
	 */
	public static HttpURLConnection createUrlConnection(String url, String userAgent) throws IOException
	{
		if (url.toLowerCase().startsWith("https"))
			return createSecureUrlConnection(url, userAgent);
		return createUnsecureUrlConnection(url, userAgent);
	}
	
	/**
	 * Opens without connecting, asks for JSON and allows 30 seconds each to connect and to read.
	 * The cast throws ClassCastException for a URL whose scheme does not give an HTTP connection.
	 */
	public static HttpURLConnection createUnsecureUrlConnection(String url, String userAgent) throws IOException
	{
		HttpURLConnection urlConnection = null;
		final URL u = new URL(url);
		urlConnection = (HttpURLConnection)u.openConnection();
		urlConnection.setRequestProperty("User-Agent", userAgent);
		urlConnection.setRequestProperty("Accept", "application/json");
		urlConnection.setReadTimeout(30000);
		urlConnection.setConnectTimeout(30000);
		return urlConnection;
	}
	
	/**
	 * Same setup as the plain variant; the cast needs an https URL.
	 */
	public static HttpsURLConnection createSecureUrlConnection(String url, String userAgent) throws IOException
	{
		HttpsURLConnection urlConnection = null;
		final URL u = new URL(url);
		urlConnection = (HttpsURLConnection)u.openConnection();
		urlConnection.setRequestProperty("User-Agent", userAgent);
		urlConnection.setRequestProperty("Accept", "application/json");
		urlConnection.setReadTimeout(30000);
		urlConnection.setConnectTimeout(30000);
		return urlConnection;
	}
}
