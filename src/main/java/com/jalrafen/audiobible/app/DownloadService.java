/*
 * Runs a bound Android service that downloads purchased Bible audio files one at a time, from a
 * priority queue, on a single background thread. download builds a request whose JSON parameters
 * describe the product, file, audio quality and device, then puts it on the queue. The thread
 * takes each request, POSTs those parameters, reads an audio URL from the JSON reply, and streams
 * that URL into a temp file before copying it to the request's destination path. Start, progress,
 * finish, failure and pause/resume events go out as local broadcasts, and a notification shows
 * progress. Network errors are retried with growing waits; any other error, or the seventh network
 * failure in a row, clears the whole queue and ends the thread.
 */
package com.jalrafen.audiobible.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.billing.Product;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.PriorityBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadService extends Service {
    /**
     * Channel used for both the progress notification and the error notification; createChannel
     * registers it on API 26 and above.
     */
    private static final String CHANNEL_ID = "bible_audio_download_channel";
	private static final int NOTIFICATION_ID = 12321;
	/**
	 * The error notification has its own ID, so cancelling the progress notification leaves an
	 * error message on screen.
	 */
	private static final int ERROR_NOTIFICATION_ID = 102002;
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes. download refuses to queue anything when free storage is
	 * below this, before the real file size is known.
	 */
	private static final long MIN_STORAGE_SPACE_BYTES = 10 * 1024 * 1024;

	/**
	 * Matched by identity in the download loop, where taking this object off the queue ends the
	 * thread.
	 */
	private static final PriorityRequest SHUTDOWN_REQUEST = new PriorityRequest("", "", "", "", "", null, PriorityRequest.Priority.HIGH);

	private final Logger _logger = LoggerFactory.getLogger(DownloadService.class);
    /**
     * Shared by the calling threads, which add and inspect requests, and the download thread,
     * which takes them; the comparator puts EXTREME first, then HIGH, then NORMAL.
     */
    private final PriorityBlockingQueue<PriorityRequest> _downloadQueue = new PriorityBlockingQueue<>(1, new PriorityRequestComparator());
    private final DownloadServiceBinder _binder = new DownloadServiceBinder(this);

    private LocalBroadcastReceiver _localBroadcastReceiver;
    /**
     * Makes sure a failing notification update is logged once per notification session rather than
     * for every progress step; startNotification resets it.
     */
    private boolean _notificationUpdateExceptionCaught = false;
	private NotificationCompat.Builder _notificationBuilder;
	private NotificationCompat.Builder _errorNotificationBuilder;
	/**
	 * Written by the download thread and read from other threads by isDownloading; it is null
	 * whenever no file is in progress.
	 */
	private PriorityRequest _downloadingRequest;
	/**
	 * Fraction from 0.0 to 1.0 of the current file, set by saveContent and reset to 0 when a
	 * request ends.
	 */
	private float _downloadProgress;
	/**
	 * Non-null while a thread exists. start and stop are synchronized on the service, and the
	 * thread clears this itself on exit.
	 */
	private Thread _downloadThread;

	/**
	 * Set while stopDownloadThread is running so a second stop call returns at once;
	 * startDownloadThread clears it.
	 */
	private boolean _bStoppingDownload =false;

	public static final String ACTION_DOWNLOAD_QUEUED = "downloadQueued";
	public static final String ACTION_DOWNLOAD_STARTED = "downloadStarted";
	public static final String ACTION_DOWNLOAD_PROGRESS = "downloadProgress";
	public static final String ACTION_DOWNLOAD_FINISHED = "downloadFinished";
	public static final String ACTION_DOWNLOAD_FAILED = "downloadFailed";
    public static final String ACTION_DOWNLOAD_QUEUE_RESUMED = "downloadQueueResumed";
    public static final String ACTION_DOWNLOAD_QUEUE_PAUSED = "downloadQueuePaused";

	public static final String EXTRA_FILE = "downloadingFile";
	public static final String EXTRA_PRODUCT_ID = "downloadingProductID";
	public static final String EXTRA_NAME = "downloadingName";
	public static final String EXTRA_DISPLAY_NAME = "downloadingDisplayName";
	public static final String EXTRA_MESSAGE = "downloadingMessage";
	public static final String EXTRA_PROGRESS = "downloadProgressValue";

	/**
	 * NotificationChannel exists only from API 26, so callers guard this with a version check.
	 * Creating a channel that already exists with the same ID does no harm, which lets it run
	 * before every notification.
	 */
	private void createChannel() {
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if(notificationManager != null) {
			// Low importance keeps the frequent progress updates silent.
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Audio download", NotificationManager.IMPORTANCE_LOW);
			// Configure the notification channel.
			mChannel.setDescription("Audio download notification");
			mChannel.setShowBadge(false);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	/**
	 * Tells listeners the queue is running again even when the thread was already running or could
	 * not start for lack of network.
	 */
	private void resumeDownloads() {
		startDownloadThread();

		sendBroadcast(ACTION_DOWNLOAD_QUEUE_RESUMED);
	}

	/**
	 * Stops the thread but leaves the queue intact, so resumeDownloads picks up the same requests
	 * later.
	 */
	private void stopDownloads() {
		stopDownloadThread();

		sendBroadcast(ACTION_DOWNLOAD_QUEUE_PAUSED);
	}

    @Override
    public void onCreate() {
	    // The receiver reacts to the app's own local network broadcasts rather than system
	    // connectivity events.
	    _localBroadcastReceiver = new LocalBroadcastReceiver();
	    LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(BibleApplication.getContext());
	    mgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("NetworkAvailable"));
	    mgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("NetworkNOTAvailable"));

	    // Starts the worker right away. With no network this returns without a thread, and the
	    // receiver or the next download call tries again.
	    startDownloadThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

		// Unregistering first keeps a late network broadcast from restarting the thread after it
		// has been stopped.
		if (_localBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
		}

		stopDownloads();
    }

    @Override
    public IBinder onBind(Intent i) {
        // Returns the same binder every time; clients call getService on it to reach this instance
        // directly.
        return _binder;
    }

    /**
     * True only when path names the file being downloaded right now, compared without regard to
     * case; queued files return false here and are covered by isQueued.
     */
    public boolean isDownloading(String path) {
	    // Copies the field once because the download thread can set it to null between the checks
	    // below.
	    final PriorityRequest request = _downloadingRequest;
	    if(path != null  &&  request != null  &&
           request.getDestinationURI() != null  &&
           request.getDestinationURI().getPath().compareToIgnoreCase(path) == 0) {
            return true;
        }

        return false;
    }

    /**
     * Walks the queue's iterator, which PriorityBlockingQueue defines as weakly consistent, so a
     * request taken by the thread during the walk may or may not be seen.
     */
    public boolean isQueued(String path) {
	    if(path == null  ||  path.isEmpty()) {
	        return false;
        }

	    for (PriorityRequest request : _downloadQueue) {
	        if (request.getDestinationURI().getPath().equalsIgnoreCase(path)) {
	            return true;
            }
        }

	    return false;
    }

    /**
     * Turns the stored fraction into a whole percentage by truncation, e.g. 0.456 becomes 45; a
     * file that is not the current download reports 0.
     */
    public int getDownloadProgress(String path) {
	    if (isDownloading(path)) {
	        return (int) (_downloadProgress * 100.0f);
        }

	    return 0;
    }

	/**
	 * Queues a request at NORMAL priority.
	 */
	public boolean download(final String productID, final String file, final String name, final String displayName, final Bible bible) {
		return download(productID, file, name, displayName, bible, false);
	}

	/**
	 * Returns true once the request is queued, not when the file arrives; the result of the
	 * download itself is reported only by broadcasts.
	 */
	public boolean download(final String productID, final String file, final String name, final String displayName, final Bible bible, final boolean highPriority) {
		// An empty file path is reported with the same network message as a missing connection.
		if(file == null  ||  file.isEmpty()  ||  !NetworkUtils.isConnected()) {
            sendBroadcast(ACTION_DOWNLOAD_FAILED, "Network connection not available.");

			return false;
		}

	    long freeSpace = Managers.get(StorageManager.class).getAvailableSpace();

	    _logger.info("Adding " + file + " to download queue.");

	    // Example: with 8 MB free, 8,388,608 is below 10,485,760, so nothing is queued and a
	    // failure broadcast carries both numbers.
	    if(freeSpace < MIN_STORAGE_SPACE_BYTES) {
            String error = "Unable to add " + file + " to download queue. Not enough free space.\n" +
                           "Required: " + MIN_STORAGE_SPACE_BYTES + "\nAvailable: " + freeSpace;

	        sendBroadcast(ACTION_DOWNLOAD_FAILED, error);
	        _logger.error(error);

	        return false;
        }

	    // The thread is started before the request is added; it blocks in take until something is
	    // queued.
	    try {
			// Start the download thread if not running
			startDownloadThread();

		    // Add file to download queue
		    final PriorityRequest newRequest = createRequest(productID, file, name, displayName, bible, highPriority);

            // createRequest returns null when the billing manager finds no product that authorizes
            // productID.
            if(newRequest == null) {
                _logger.error("Failed to add " + file + " to download queue - request not created.");
                sendBroadcast(ACTION_DOWNLOAD_FAILED, "Unable to create audio download request.");

                return false;
            }

		    // The queue is unbounded, so put never blocks.
		    addToQueue(newRequest);

            // Listeners get the destination path in EXTRA_FILE, which isQueued and isDownloading
            // compare against.
            sendBroadcast(newRequest, ACTION_DOWNLOAD_QUEUED, null);
        }
	    catch(Exception e) {
	        _logger.error("Failed to add " + file + " to download queue", e);
	        sendBroadcast(ACTION_DOWNLOAD_FAILED, "Unable to create audio download request: " + e.getMessage());

	        return false;
        }

		return true;
	}

	private void addToQueue(PriorityRequest request) {
		if(request != null) {
			_downloadQueue.put(request);
		}
	}

	/**
	 * Drops every waiting request without a broadcast for each one; callers send a single failure
	 * broadcast.
	 */
	private void clearQueue() {
	    _downloadQueue.clear();

    }

    private synchronized void setStoppingDownload(boolean b) {
		_bStoppingDownload = b;
    }

    private synchronized boolean isStoppingDownload() {
		return _bStoppingDownload;
    }

    /**
     * Holds the service monitor for up to five seconds while joining, so start and stop calls from
     * other threads wait meanwhile.
     */
    private synchronized void stopDownloadThread() {
	    // Repeated calls, such as the receiver's pause followed by onDestroy, return here without
	    // effect.
	    if(_downloadThread == null  ||  isStoppingDownload()) {
	        return;
        }

	    setStoppingDownload(true);

	    _logger.info("Stopping download thread");

	    // Interrupt download thread
	    _downloadThread.interrupt();

	    // Interrupting makes the thread leave take or the retry wait with InterruptedException,
	    // which ends its loop; a blocking socket read is not interrupted this way.
	    try {
	        // Wait for download thread to stop
	        _downloadThread.join(5000);

	        // Check if download thread is still running
	        if (_downloadThread != null  &&  _downloadThread.isAlive()) {
	            _logger.error("Download thread taking too long to finish.");
            }

	        // The reference is dropped even if the thread is still alive, so a later start can
	        // make a new thread.
	        _downloadThread = null;
        }
	    catch(Exception e) {
	        _logger.error(String.format("Error stopping download: %S", e.getMessage()));
	        _downloadThread = null;
        }
    }

    /**
     * At most one worker exists; a call while one is running does nothing.
     */
    private synchronized void startDownloadThread() {
		if(_downloadThread != null) {
		    return;
        }

		// A missing network is reported only when requests are waiting, so an empty queue stays
		// quiet.
		if(!NetworkUtils.isConnected()) {
		    // Do not start download thread if network not available
		    _logger.info("Not starting download thread - network NOT available.");

		    if(_downloadQueue.size() > 0) {
                sendBroadcast(ACTION_DOWNLOAD_FAILED, getString(R.string.network_not_available));
		        showErrorNotification(getString(R.string.download_error), getString(R.string.network_not_available));
            }

		    return;
        }

	    // Clears the flag left by the last stop so the next stopDownloadThread call acts again.
	    setStoppingDownload(false);

	    // A new thread means any earlier error no longer applies, so its notification is removed.
	    dismissErrorNotification();

		_downloadThread = new Thread(() -> {
            _logger.info("Download thread started.");

			// Created lazily the first time a download runs on Wi-Fi, and kept across files.
			WifiManager.WifiLock wifiLock = null;
			// Counts network failures in a row over every request, not per file; one successful
			// download resets it.
			int numberOfFailedAttempts = 0;

			while(true) {
				try {
				    // Drops the progress notification while the thread waits for more work.
				    if(_downloadQueue.isEmpty()) {
				        dismissNotification();
                    }

					// Blocks until a request is available; an interrupt from stopDownloadThread
					// lands here as InterruptedException.
					_downloadingRequest = _downloadQueue.take();

                    if(_downloadingRequest == null) {
                        break;
                    }

                    // If the network dropped while the request waited, it goes back in the queue
                    // and the thread ends; a later NetworkAvailable broadcast or download call
                    // starts a new thread.
                    if(!NetworkUtils.isConnected()) {
				        // Do not process downloads if network is not available
                        sendBroadcast(ACTION_DOWNLOAD_FAILED, getString(R.string.network_not_available));

                        dismissNotification();
                        showErrorNotification(getString(R.string.download_error), getString(R.string.network_not_available));

                        // Add request back to queue
                        if(_downloadingRequest != null) {
                            addToQueue(_downloadingRequest);
                        }

                        // Stop the download thread if network not available
                        break;
                    }

                    if(_downloadingRequest == SHUTDOWN_REQUEST) {
                        break;
                    }

				    // Create the Wi-Fi lock if device connected to Wi-Fi
                    if (wifiLock == null  &&  NetworkUtils.isNetworkWifi()) {
                        // Not reference counted, so one release frees the lock however many times
                        // it was acquired.
                        wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(DownloadService.class.getName());
                        wifiLock.setReferenceCounted(false);
                    }

                    // Acquire the Wi-Fi lock if necessary
                    if (wifiLock != null  &&  NetworkUtils.isNetworkWifi()  &&  !wifiLock.isHeld()) {
                        // The lock keeps the Wi-Fi radio awake during the transfer. It is held
                        // only when the current network is Wi-Fi.
                        wifiLock.acquire();
                    }

                    _logger.info("Downloading " + _downloadingRequest.getName() + " (" + _downloadingRequest.getProductID() + ") to " + _downloadingRequest.getDestinationURI().toString());

                    // Listeners learn which file started before any progress is sent.
                    sendBroadcast(_downloadingRequest, ACTION_DOWNLOAD_STARTED, null);

					// Start the notification if we have not already
                    updateNotificationMessage(_downloadingRequest.getDisplayName());
                    // The start of each file removes any retry or error message left from the one
                    // before.
                    dismissErrorNotification();
                    // Resets the progress bar to 0 for the new file.
                    updateNotificationProgress(0.0f);

					try {
                        // Returns only after the file is in place at its destination; every
                        // failure arrives as a DownloadException subtype.
                        executeRequest(_downloadingRequest);

                        // Download is complete
                        _logger.info("Download finished.");

                        // A success clears earlier retry pauses, so the next network failure waits
                        // only 5 seconds again.
                        numberOfFailedAttempts = 0;	// reset counter

                        sendBroadcast(_downloadingRequest, ACTION_DOWNLOAD_FINISHED, null);

                        // The lock is released after each finished file and acquired again at the
                        // start of the next.
                        if(wifiLock != null  &&  wifiLock.isHeld()) {
                            wifiLock.release();
                        }
					}
					catch(NetworkDownloadException ne) {
						// Network error occurred during download
						_logger.error("Network error during download", ne);

						// Network failures are the only kind that are retried; other
						// DownloadException types end the thread through the outer catch.
						numberOfFailedAttempts++;

						_logger.info("Current consecutive network errors = " + numberOfFailedAttempts);

						dismissNotification();

						// On the seventh failure in a row the loop gives up: the pending queue is
						// cleared and the thread ends.
						if(numberOfFailedAttempts >= 7) {
						    // If we fail to download file 7 times, abort download - somethings got to give...
							showErrorNotification(getString(R.string.download_error), getString(R.string.network_download_error) + ne.getLocalizedMessage());

                            sendBroadcast(ACTION_DOWNLOAD_FAILED, getString(R.string.network_error) + ne.getLocalizedMessage());

                            // Cancel download
                            clearQueue();

							// The break runs the finally below and then the thread's exit cleanup.
							break;
						}
						else {
							// Add request back to queue
							showErrorNotification(getString(R.string.download_retry_title), getString(R.string.download_retry_format, numberOfFailedAttempts));

							// The failed request goes back in the queue and, if no higher-priority
							// request is waiting, is the next one taken after the pause.
							addToQueue(_downloadingRequest);
                            _downloadingRequest = null;
                            _downloadProgress = 0;

							// The wait grows by 5 seconds with each failure: the 1st waits 5,000
							// ms, the 3rd 15,000 ms, the 6th 30,000 ms.
							int sleepTime = (1000 * (numberOfFailedAttempts*5));	// Wait between retries

							_logger.info(String.format(Locale.US, "Pausing download attempt for %d seconds.", (numberOfFailedAttempts*5)));

							// Uses wait instead of sleep on a private lock; an interrupt from
							// stopDownloadThread still ends the pause early with
							// InterruptedException.
							synchronized (_pauseLock) {
								_pauseLock.wait(sleepTime);
							}
						}
					}
                    finally {
                        // Runs after success, after a retry and before a non-network failure
                        // reaches the outer catch, so isDownloading never reports a finished or
                        // abandoned file.
                        _downloadingRequest = null;
                        _downloadProgress = 0;
                    }
				}
				catch(DownloadException fe) {
					// An error occurred during the download
					_logger.info("Download failed.", fe);

                    // This failure broadcast carries only the message and no file path.
                    sendBroadcast(ACTION_DOWNLOAD_FAILED, fe.getLocalizedMessage());
                    showErrorNotification(getString(R.string.download_error), fe.getLocalizedMessage());

                    dismissNotification();

                    // Cancel download
                    clearQueue();

					break;
				}
                catch(InterruptedException ie) {
                    // Comes from take or the retry wait when stopDownloadThread interrupts the
                    // thread; requests still queued are kept.
                    break;	// Download thread interrupted
                }
			}

            // Exit cleanup that runs on every way out of the loop.
            _downloadingRequest = null;
            _downloadProgress = 0;

            _logger.info("Download thread stopped.");

			dismissNotification();

			// Releases the Wi-Fi lock if the thread ended while a download held it.
			if (wifiLock != null  &&  wifiLock.isHeld()) {
			    wifiLock.release();
            }

			// The thread clears its own reference on the way out, unless a newer thread has
			// replaced it, so that startDownloadThread can create a new one.
			if (_downloadThread == Thread.currentThread()) {
			    // stopDownloadThread may already have set the field to null; the identity check
			    // keeps a thread that exits late from clearing a newer thread's reference.
			    _downloadThread = null;
			}
		}, "DownloadThread");

		// The lambda runs on a new thread named "DownloadThread".
		_downloadThread.start();
	}

    private void dismissErrorNotification() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ERROR_NOTIFICATION_ID);
    }

	/**
	 * Reuses one builder, so each call replaces the title and text of the single error
	 * notification instead of stacking new ones.
	 */
	private void showErrorNotification(String title, String message) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        createChannel();
        }

		if(_errorNotificationBuilder == null) {
			_errorNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
		}

		_errorNotificationBuilder.setContentTitle(title);
		_errorNotificationBuilder.setContentText( message);
		_errorNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_app));
		_errorNotificationBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// Tapping opens the app's launch activity. FLAG_IMMUTABLE is set because newer Android
		// versions require an explicit mutability flag.
		_errorNotificationBuilder.setContentIntent(launchIntent != null ? PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_IMMUTABLE) : null);

		Notification notification = _errorNotificationBuilder.build();

		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(ERROR_NOTIFICATION_ID, notification);
	}

    /**
     * Monitor used only by the retry pause in the download thread.
     */
    final Object _pauseLock = new Object();

    /**
     * Works in two steps: POST the request's JSON parameters to its service URL, read the reply's
     * "url" field, then GET that URL over HTTPS and save the body. Any IOException on the way
     * becomes a NetworkDownloadException, which the thread retries; other problems throw plain
     * DownloadExceptions, which abort the queue.
     */
    private void executeRequest(final PriorityRequest request) throws DownloadException {
	    try {
	     	HttpURLConnection urlConnection = request.connect();
	        try {
	           	int responseCode = urlConnection.getResponseCode();

	            if (responseCode != HttpURLConnection.HTTP_OK) {
	                // A non-200 reply from the link service fails with the server's status message
	                // and is not retried.
	                throw new DownloadException(urlConnection.getResponseMessage());
	            }

	           	String response = FileUtils.read(urlConnection.getInputStream());

	           	if(response == null) {
                    throw new DownloadException(getString(R.string.network_error));
                }

	           	String audioURL;

	        	try {
	        	    // optString returns an empty string when "url" is missing, so a missing field
	        	    // and an empty value take the same error path.
	        	    audioURL = new JSONObject(response).optString("url");
	        	    if(audioURL.isEmpty()) {
	        	        throw new DownloadException(getString(R.string.network_error));
	        	    }
	            }
	          	catch(JSONException je) {
				    throw new DownloadException(getString(R.string.network_error));
	            }

	        	if(audioURL != null) {
		        	HttpsURLConnection audioURLConnection = null;
					try {
						URL url = new URL(audioURL);

						audioURLConnection = (HttpsURLConnection) url.openConnection();
				        // 120-second timeouts in both directions; a timeout raises an IOException,
				        // which is turned into a retryable network error.
				        audioURLConnection.setReadTimeout(120000);
				        audioURLConnection.setConnectTimeout(120000);
				        audioURLConnection.connect();

						responseCode = audioURLConnection.getResponseCode();

						if (responseCode != HttpsURLConnection.HTTP_OK) {
							throw new DownloadException(audioURLConnection.getResponseMessage());
						}

						// getContentLength returns -1 when the server sends no length, which
						// passes this space check.
						long contentLength = audioURLConnection.getContentLength();
						long available = StorageManager.manager().getAvailableSpace();

						if(contentLength > available) {
			                throw new NotEnoughSpaceDownloadException("Unable to save download. Insufficient storage space.\nRequired: " + contentLength + "\nAvailable: " + available);
			            }

						// A 64 KB buffer, matching the read size in saveContent.
						InputStream is = new BufferedInputStream(audioURLConnection.getInputStream(), 64 * 1024);

						// saveContent also closes this stream; the finally below disconnects the
						// connection.
						saveContent(request, is, contentLength);
					}
					finally {
			        	 if(audioURLConnection != null) {
			        		 audioURLConnection.disconnect();
			        	 }
	           	     }
	        	}
	        }
	        finally {
	        	// Closes the link-service connection after the audio transfer, whether it
	        	// succeeded or failed.
	        	if (urlConnection != null) {
	        		urlConnection.disconnect();
	        	}
	        }
        }
        catch (IOException e) {
        	throw new NetworkDownloadException(getString(R.string.network_error), e);
        }
    }

	/**
	 * Streams into a temp file first, so a broken transfer never leaves a partial file at the
	 * destination, then copies the finished temp file over the destination. The temp file is
	 * deleted in every case.
	 */
	private void saveContent(PriorityRequest request, InputStream in, long size) throws DownloadException {
		// Write to temp file until download complete
        try {
            // Created in the default temp directory with a random name; only failures of this call
            // or of opening the stream reach the outer catch.
            File file = File.createTempFile("ab_audio_", "");
            FileOutputStream tmpStream = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[64 * 1024];
                int count;
                float lastPublishedProgress = 0.0f;
                float progress;
                // Counts bytes written so far, which become both the progress fraction and the
                // final size check.
                int totalBytesRead = 0;

                while ((count = in.read(buffer, 0, buffer.length)) > -1) {
                    if (count > 0) {
                        tmpStream.write(buffer, 0, count);

                        totalBytesRead += count;

                        // Example: with size 1,000,000 and 65,536 bytes read so far, progress is
                        // 0.065536.
                        progress = (float) totalBytesRead / (float) size;

                        _downloadProgress = progress;

                        // Only publish progress once it has advanced past the last whole percent
                        if (Math.floor((progress * 100.0f)) > (lastPublishedProgress * 100.0f)) {
                            // Continuing that example: floor(6.5536) = 6 > 0, so progress is
                            // published. At 131,072 bytes, floor(13.1072) = 13 > 6.5536, so it is
                            // published again; smaller steps are skipped.
                            updateNotificationProgress(progress);
                            // This broadcast then drops every whole percentage that is not a
                            // multiple of ten.
                            sendBroadcast(request, progress);

                            lastPublishedProgress = progress;
                        }
                    }

                }

                // Verify we have the expected number of bytes written
                tmpStream.flush();
                // Closed before the copy so every byte is on disk; closing again in the finally
                // does nothing.
                tmpStream.close();

                // A short or long read fails as a plain DownloadException, so it is not retried
                // and the queue is cleared.
                if (totalBytesRead != size) {
                    throw new DownloadException("Expected size and actual size not equal.\n" +
                            "Expected: " + size + "\nActual: " + totalBytesRead);
                }

                File destination = new File(request.getDestinationURI().getPath());

                // Overwrite/delete existing file
                if (destination.exists()) {
                    // A destination that cannot be deleted fails the download rather than leaving
                    // the old file in place.
                    if (!destination.delete()) {
                        throw new FileIODownloadException("Failed to delete " + destination.getAbsolutePath() + ".");
                    }
                }

                // Move downloaded file from tmp location to audio directory
                try {
                    // Copies instead of renaming, which also works when the temp directory and the
                    // destination are on different file systems; the temp file is removed in the
                    // finally.
                    FileUtils.copy(file.getAbsolutePath(), destination.getAbsolutePath(), true);
                } catch (IOException ioe) {
                    throw new FileIODownloadException("Failed to move " + file.getAbsolutePath() + " to " + destination.getAbsolutePath() + ".");
                }
            } catch (javax.net.ssl.SSLException sslE) {
                // SSL and socket errors are caught before the general IOException so they count as
                // retryable network failures rather than file errors.
                throw new NetworkDownloadException(getString(R.string.network_error));
            } catch (java.net.SocketException | java.net.SocketTimeoutException se) {
                throw new NetworkDownloadException(getString(R.string.network_error), se);
            } catch (IOException ie) {
                // Any other IOException while reading or writing is treated as a file error, which
                // aborts the queue.
                throw new FileIODownloadException("Failed to read/write data.", ie);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }

                    tmpStream.close();
                } catch (Exception ignored) {
                }
                // Runs after success as well, because by then the copy at the destination is the
                // one that is kept.
                file.delete();
            }
        } catch (IOException e) {
            throw new FileIODownloadException("Failed to create tmp file.", e);
        }
    }

    /**
     * Builds the request without any network call: it gathers billing, quality, device and user
     * values into JSON that connect later POSTs. It returns null when no product authorizes
     * productID, and a JSONException from put reaches download's catch.
     */
    private PriorityRequest createRequest(final String productID, final String file, final String name, final String displayName, final Bible bible, boolean highPriority) throws JSONException {
		BillingManager billing = BillingManager.manager();
        final Product product = billing.getAuthorizingProduct(productID);

        if(product == null) {
            return null;
        }

		boolean bUseHQ = UserSettings.getBoolean("useHighQualityAudio");;

		// The user's choice maps to "hq" or "sq" and may be changed below to match what this Bible
		// offers.
		String requestedAudioQuality = (bUseHQ ? "hq" : "sq");
        final String downloadURL = "https://media.vendor.example/mediaserver/api/BibleAudio/GetBibleAudioLink";
        final String audioQuality;

        List<String> quality = bible.getAvailableAudioQuality();

		// An empty list keeps the user's choice as it is. Otherwise it switches only when the
		// requested quality is missing and the other is present; for example, "hq" with the list
		// ["STD"] becomes "sq", while a list with neither entry keeps the request unchanged.
		if(quality.size() > 0) {
			boolean bHQAvailable = quality.contains("EQ");
			boolean bSQAvailable = quality.contains("STD");

            if(requestedAudioQuality.equalsIgnoreCase("sq")  &&  !bSQAvailable  &&   bHQAvailable) {
                requestedAudioQuality = "hq";
            }
            else if(requestedAudioQuality.equalsIgnoreCase("hq")  &&  !bHQAvailable  &&  bSQAvailable) {
                requestedAudioQuality = "sq";
            }
		}

		audioQuality = requestedAudioQuality;

        final String storeName = billing.getStoreName();
        final String uniqueId = product.getPurchaseSku();
        String bibleType = bible.getBibleType();

        // A Bible without its own type uses the app-wide setting.
        if(bibleType == null  ||  bibleType.isEmpty()) {
            bibleType = AppSettings.getString("bibleType");
        }

        final String deviceType = Build.DEVICE + " [" + Build.MODEL + " (" + Build.PRODUCT + ")]";
        // Used both as DeviceID and as the user ID when nobody is logged in.
        final String deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceOS = System.getProperty("os.version");

        deviceOS += " (" + android.os.Build.VERSION.RELEASE + ") API v" + android.os.Build.VERSION.SDK_INT;

        final String appName = AppSettings.getString("webServiceAppName") + " v" + AppSettings.getString("currentVersion");
        final String appID = LoginManagerHelper.getAppLoginServerID();
        // An empty token is sent when the product has none.
        String downloadToken = "";

        if(product.getDownloadToken() != null) {
            downloadToken = product.getDownloadToken();
        }

        // The receipt falls back to the download token, and so to the empty string when neither is
        // set.
        String receipt = downloadToken;

        if(product.getReceipt() != null) {
            receipt = product.getReceipt();
        }

		final String orgID = OrganizationSettings.getOrganizationID();
		// A logged-in user is identified by the session's client ID, others by the device ID.
		final String userID = LoginManager.manager().isLoggedIn() ? LoginManager.manager().getUserSession().getClientID() : deviceID;

		JSONObject parameters = new JSONObject();

		parameters.put("Receipt", receipt);
		parameters.put("DownloadToken", downloadToken);
		// Only the last path segment of the destination is sent, e.g. "/x/audio/Gen01.mp3" sends
		// "Gen01.mp3".
		parameters.put("AudioFile", new File(file).getName());
		parameters.put("AudioQuality", audioQuality);
		parameters.put("Translation", bible.getTranslation());
		parameters.put("Sku", uniqueId);
		parameters.put("OrgID", orgID);
		parameters.put("BookName", name);
		parameters.put("BibleType", bibleType);
		parameters.put("DeviceType", deviceType);
		parameters.put("DeviceID", deviceID);
		parameters.put("DeviceOS", deviceOS);
		parameters.put("AppVersion", appName);
		parameters.put("AppID", appID);
		parameters.put("UserID", userID);
		parameters.put("Store", storeName);

        // The file path doubles as the destination, which PriorityRequest parses with URI.create.
        PriorityRequest request = new PriorityRequest(productID, downloadURL, file, name, displayName, bible, highPriority ? PriorityRequest.Priority.HIGH : PriorityRequest.Priority.NORMAL);

        request.setParameters(parameters);

        return request;
    }

    private String getResponseError(InputStream errorStream) {
        String error = "";

        if(errorStream != null) {
            try {
                error = FileUtils.read(errorStream);

                // Short error bodies are decoded as UTF-16LE
                if(error.getBytes().length < 200) {
                    error = new String(error.getBytes(), StandardCharsets.UTF_16LE);
                }
            }
            catch(Exception e) {
                error = e.getMessage();
            }
        }

        return error;
    }

    /**
     * Hands a bound client the service instance itself, so it only works for clients in the same
     * process.
     */
    public static class DownloadServiceBinder extends Binder {
        private final DownloadService _service;

        public DownloadServiceBinder(final DownloadService service) {
            _service = service;
        }

        public DownloadService getService() {
            return _service;
        }
    }

    /**
     * Immutable description of one download, apart from the parameters set after construction; the
     * service compares requests by their destination path.
     */
    private static class PriorityRequest {
		public JSONObject getParameters() {
			return _parameters;
		}

		public enum Priority { NORMAL, HIGH, EXTREME }

		/**
		 * Static counter shared by every instance; it gives each request its creation order in
		 * _instanceNumber.
		 */
		private static int _totalInstanceCount = 0;

        private final URI _destination;
        private final String _url;
        private final String _name;
        private final String _displayName;
        private final String _productID;
        private final Bible _bible;
        private final Priority _priority;
        private final int _instanceNumber;
        private JSONObject _parameters;

        public PriorityRequest(final String productID, final String url, final String destination, final String name, final String displayName, final Bible bible, final Priority priority) {
            _url = url;
            // URI.create throws IllegalArgumentException for strings that are not valid URIs, so
            // such paths fail in download before anything is queued.
            _destination = URI.create(destination);
            _productID = productID;
            _displayName = displayName;
            _name = name;
            _priority = priority;
            _bible = bible;
            _instanceNumber = _totalInstanceCount++;
        }

        public Priority getPriority() {
            return _priority;
        }

        public URI getDestinationURI() {
            return _destination;
        }

		public String getName() {
			return _name;
		}

        public String getDisplayName() {
            return _displayName;
        }

		public String getProductID() {
			return _productID;
		}

		public Bible getBible() {
            return _bible;
        }

        public int getInstanceNumber() {
            return _instanceNumber;
        }

        public String getUrl() {
            return _url;
        }

	    public void setParameters(JSONObject params) {
		    _parameters = params;
	    }

        /**
         * Opens a POST to the service URL with the stored parameters and the configured user
         * agent; executeRequest disconnects the connection it returns.
         */
        public HttpURLConnection connect() throws IOException {
            return NetworkUtils.openUrlPOSTConnection(getUrl(), AppSettings.getString("userAgent"), getParameters());
        }
    }

    private static class PriorityRequestComparator implements Comparator<PriorityRequest> {

        /**
         * Negative puts r1 first in the queue. EXTREME wins whenever it appears, HIGH beats
         * NORMAL, and every other pair compares equal, so PriorityBlockingQueue gives no order
         * among requests of equal priority.
         */
        @Override
        public int compare(PriorityRequest r1, PriorityRequest r2) {
            PriorityRequest.Priority p1 = r1.getPriority();
            PriorityRequest.Priority p2 = r2.getPriority();

            if(p1 == PriorityRequest.Priority.EXTREME) {
                return -1;
            }
            else if(p2 == PriorityRequest.Priority.EXTREME) {
                return 1;
            }
            else if(p1 == PriorityRequest.Priority.HIGH  &&  p2 == PriorityRequest.Priority.NORMAL) {
                return -1;
            }
            else if(p2 == PriorityRequest.Priority.HIGH  &&  p1 == PriorityRequest.Priority.NORMAL) {
                return 1;
            }

            return 0;
        }

    }

    /**
     * Sends to local receivers in this app only; a null message leaves EXTRA_MESSAGE unset.
     */
    private void sendBroadcast(final String action, final String message) {
	    Intent intent = new Intent(action);

		if(message != null) {
			intent.putExtra(EXTRA_MESSAGE, message);
		}

	    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

	private void sendBroadcast(final String action) {
        sendBroadcast(action, null);
    }

    /**
     * Carries the destination path, IDs and names so receivers can match the event to the file
     * they asked for; the message extra may be null.
     */
    private void sendBroadcast(PriorityRequest request, final String action, final String message) {
        if(request == null  ||  request.getDestinationURI() == null) {
            _logger.error(String.format("Invalid request, unable to send broadcast for %s:%s", action, message));
            return;
        }

        Intent intent = new Intent(action);

	    intent.putExtra(EXTRA_FILE, request.getDestinationURI().getPath());
	    intent.putExtra(EXTRA_PRODUCT_ID, request.getProductID());
	    intent.putExtra(EXTRA_NAME, request.getName());
	    intent.putExtra(EXTRA_DISPLAY_NAME, request.getDisplayName());
	    intent.putExtra(EXTRA_MESSAGE, message);

	    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Reports progress as a whole percentage in EXTRA_PROGRESS.
     */
    private void sendBroadcast(PriorityRequest request, float progress) {
        if(request == null  ||  request.getDestinationURI() == null) {
            _logger.error("Invalid request, unable to update progress");
            return;
        }

       	// Only send updates in given intervals
       	int p = (int)(progress * 100.0f);

       	// Only multiples of ten go out, e.g. 40 is sent and 43 is dropped; 0 and 100 both pass.
       	if(p % 10 != 0) {
       	    return;
        }

        Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS);

        intent.putExtra(EXTRA_FILE, request.getDestinationURI().getPath());
        intent.putExtra(EXTRA_PRODUCT_ID, request.getProductID());
        intent.putExtra(EXTRA_NAME, request.getName());
        intent.putExtra(EXTRA_DISPLAY_NAME, request.getDisplayName());
        intent.putExtra(EXTRA_PROGRESS, p);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

	/**
	 * Always clears any old progress notification and foreground state first.
	 */
	private void startNotification(String title) {
		// Dismiss any existing notifications
		dismissNotification();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

		// With status notifications turned off, no builder is created, the service does not enter
		// the foreground, and later updates do nothing.
		if (UserSettings.getBoolean("showDownloadStatusNotifications")) {
            _notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
            _notificationBuilder.setContentTitle(title);
            _notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_app));
            _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);

            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = _notificationBuilder.build();

            notificationManager.notify(NOTIFICATION_ID, notification);
            // Posting the same notification as the foreground notification ties the service's
            // foreground state to the download display.
            startForeground(NOTIFICATION_ID, notification);
        }

		_notificationUpdateExceptionCaught = false;
	}

	/**
	 * Starts the notification if needed, then sets its title to the section being downloaded. When
	 * the user setting is off the builder stays null, so each call ends in startNotification only.
	 */
	private void updateNotificationMessage(String section) {
		if(_notificationBuilder == null) {
			startNotification(section);
		}

		if(_notificationBuilder != null) {
			_notificationBuilder.setContentTitle(section);

			final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			try {
				notificationManager.notify(NOTIFICATION_ID, _notificationBuilder.build());
			}
			catch(Exception e) {
				if(!_notificationUpdateExceptionCaught) {
					_notificationUpdateExceptionCaught = true;

					_logger.error("Failed to update download notification.", e);
				}
			}
		}
    }

    /**
     * Uses a determinate bar from 0 to 100 and clears any text left from the last message.
     */
    private void updateNotificationProgress(float progress) {
        if(_notificationBuilder != null) {
            _notificationBuilder.setContentText(null);

            // Truncates, so 0.999 shows as 99 until the final update at 1.0.
            _notificationBuilder.setProgress(100, (int)(progress * 100.0f), false);

            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            try {
                notificationManager.notify(NOTIFICATION_ID, _notificationBuilder.build());
            }
            catch(Exception e) {
                if(!_notificationUpdateExceptionCaught) {
                    _notificationUpdateExceptionCaught = true;

                    _logger.error("Failed to update download notification.", e);
                }
            }
        }
    }

    /**
     * Calls stopForeground even when no notification exists, so the service always leaves the
     * foreground here.
     */
    private void dismissNotification() {
		if(_notificationBuilder != null) {
			final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancel(NOTIFICATION_ID);

			// Clearing the builder makes the next updateNotificationMessage build a new
			// notification.
			_notificationBuilder = null;
		}

        stopForeground(true);
    }

	/**
	 * Listens for the app's own network broadcasts, registered in onCreate, to run or pause the
	 * queue.
	 */
	private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();

		    switch(action) {
                case "NetworkAvailable":
			        _logger.info("Network available");

                    // Does nothing beyond the broadcast when a thread is already running.
                    resumeDownloads();

                    break;
                case "NetworkNOTAvailable":
					_logger.info("Network NOT available");

                    // Blocks this receiver's thread for up to five seconds while the download
                    // thread stops.
                    stopDownloads();

                    break;
            }
		}
	}

	/**
	 * Base type for download failures. Only the NetworkDownloadException subtype is retried by the
	 * thread; every other type clears the queue.
	 */
	private static class DownloadException extends Exception {

		public DownloadException(String message) {
			this(message, null);
		}

		public DownloadException(String message, Exception inner) {
			super(message, inner);
		}
	}

	/**
	 * Thrown for IOException, SSL and socket errors; the thread retries these with growing pauses
	 * up to seven failures in a row.
	 */
	private static class NetworkDownloadException extends DownloadException {

		public NetworkDownloadException(String message) {
			this(message, null);
		}

		public NetworkDownloadException(String message, Exception inner) {
			super(message, inner);
		}
	}

	/**
	 * Thrown when the server's reported length exceeds free storage; it cancels the queue like
	 * other non-network errors.
	 */
	private static class NotEnoughSpaceDownloadException extends DownloadException {

		public NotEnoughSpaceDownloadException(String message) {
			this(message, null);
		}

		public NotEnoughSpaceDownloadException(String message, Exception inner) {
			super(message, inner);
		}
	}

	/**
	 * Covers temp file creation, local reads and writes, and moving the finished file; it cancels
	 * the queue.
	 */
	private static class FileIODownloadException extends DownloadException {

		public FileIODownloadException(String message) {
			this(message, null);
		}

		public FileIODownloadException(String message, Exception inner) {
			super(message, inner);
		}
	}
}
