/*
 * Abstract base for a push-message provider, plus static helpers that turn incoming messages into
 * system notifications and unpack them again from launch intents. createProvider builds a subclass
 * by reflection from a class name. getProvider returns the protected static _instance, which
 * createProvider does not set. initialize saves the Context in a static field before calling the
 * subclass's _initialize. Subclasses report status, tokens and messages through the notify*
 * methods, which forward them to the one MessageProviderEvents listener set by setEventSync. A
 * notification from sendNotification opens InitActivity with action
 * REMOTE_NOTIFICATION_INTENT_ACTION, which isRemoteNotification and getNotificationData later
 * recognize.
 */
package com.jalrafen.audiobible.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.app.BibleApplication;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FSMessageProvider {
    /**
     * Static, so the last Context passed to initialize is shared by every provider and returned by
     * getContext; it is null until initialize runs.
     */
    private static Context _context;
    private static final Logger _logger = LoggerFactory.getLogger(FSMessageProvider.class);
    /**
     * Intent actions that mark a launch as coming from a remote message; both are compared
     * case-insensitively.
     */
    public static final String REMOTE_MESSAGE_OPEN_ACTIVITY = "REMOTE_MESSAGE_OPEN_ACTIVITY";
    public static final String REMOTE_NOTIFICATION_INTENT_ACTION = "remoteNotification";
    /**
     * sendNotification stores its data under the literal "notificationData", which equals this
     * key, so getNotificationData can read it back.
     */
    public static final String REMOTE_NOTIFICATION_INTENT_EXTRAS_KEY = "notificationData";


    public static class MessageProviderException extends Exception {

        public MessageProviderException(String error) {
            this(error, null);
        }

        public MessageProviderException(String error, Exception e) {
            super(error, e);
        }

    }

    /**
     * Single listener: setting a new one replaces the old, and while it is null every notify* call
     * does nothing.
     */
    private MessageProviderEvents _eventSync;



    public abstract static class MessageProviderEvents {
        abstract public void onProviderInitialized( FSMessageProvider provider );
        abstract public void onProviderError( FSMessageProvider provider, String error );
        abstract public void onProviderDeviceTokenRefreshed( FSMessageProvider provider, String token, boolean bNewToken );
        abstract public void onProviderMessageReceived( FSMessageProvider provider,final Map<String, String> messageBody );
    }

    protected static FSMessageProvider _instance;

    public static FSMessageProvider getProvider() {
        return _instance;
    }

    protected static Logger getLogger() {
        return _logger;
    }


    /**
     * Loads the class by name and calls newInstance, so the class must be a concrete subclass with
     * an accessible no-argument constructor. Any failure, including a ClassCastException for an
     * unrelated class, is logged and wrapped in MessageProviderException. The returned provider is
     * neither initialized nor stored in _instance.
     */
    public static FSMessageProvider createProvider( String messagingClassName ) throws MessageProviderException {
        FSMessageProvider messagingProvider;

        try {
            Class<?> clazz = Class.forName(messagingClassName);
            messagingProvider = (FSMessageProvider) clazz.newInstance();
        } catch ( Exception e ) {
            getLogger().error( "createProvider: " + e.getLocalizedMessage() );
            throw new MessageProviderException( "Error creating message provider", e);
        }
        return messagingProvider;
    }

    public static Context getContext() {
        return _context;
    }

    protected abstract boolean _initialize();
    public abstract void onMessage(final Map<String, String> messageData);
    public abstract void OnRegistrationError(final String errorMessage);
    public abstract void OnTokenUpdated( final String newToken );
    public abstract void shutdown();
    public abstract String getToken();

    public abstract void applicationEnteredForeground();
    public abstract void applicationEnteredBackground();


    /**
     * The context is stored first because _initialize may read it through getContext; the result
     * is whatever _initialize reports.
     */
    public boolean initialize( Context context ) {
        _context = context;
        return _initialize();
    }

    public void setEventSync( MessageProviderEvents events ) {
        _eventSync = events;
    }

    protected void notifyProviderInitialized() {
        if ( _eventSync != null ) {
            _eventSync.onProviderInitialized( this );
        }
    }

    protected void notifyProviderError( final String error ) {
        if ( _eventSync != null ) {
            _eventSync.onProviderError( this, error );
        }
    }

    protected void notifyProviderDeviceTokenRefreshed( final String deviceToken, final boolean tokenChanged ) {
        if ( _eventSync != null ) {
            _eventSync.onProviderDeviceTokenRefreshed( this, deviceToken, tokenChanged );
        }
    }

    protected void notifyProviderMessageReceived( final Map<String, String> body ) {
        if ( _eventSync != null ) {
            _eventSync.onProviderMessageReceived( this, body );
        }
    }

    /**
     * A null action gives false; either remote action, in any letter case, gives true.
     */
    public static boolean isRemoteNotification(Intent intent) {
        String intentAction = intent.getAction();
        if( intentAction != null && ( intentAction.equalsIgnoreCase(REMOTE_MESSAGE_OPEN_ACTIVITY) || intentAction.equalsIgnoreCase(REMOTE_NOTIFICATION_INTENT_ACTION)) ) {
            getLogger().info( "isRemoteNotification = true");
            return true;
        }

        return false;
    }

    /**
     * Returns a map for either remote action and null for any other intent.
     */
    public static HashMap<String, String> getNotificationData(Intent intent) {
        String intentAction = intent.getAction();

        if(intentAction != null && (intentAction.equalsIgnoreCase(REMOTE_MESSAGE_OPEN_ACTIVITY) || intentAction.equalsIgnoreCase(REMOTE_NOTIFICATION_INTENT_ACTION))) {
            if ( intentAction.equalsIgnoreCase(REMOTE_MESSAGE_OPEN_ACTIVITY) ) {
                // Bundle.getString returns null for values that are not strings, so such keys are
                // kept with a null value.
                HashMap<String, String> data = new HashMap<>();
                getLogger().info( "Remote notification received from activity intent filter.");

                //Get the extras (if any)
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        data.put(key, extras.getString(key));
                    }
                }
                return data;

            // Get the HashMap from the custom notification service.
            } else if ( intentAction.equalsIgnoreCase(REMOTE_NOTIFICATION_INTENT_ACTION) ) {
                // A missing extra returns null. An extra that is some other Serializable fails the
                // unchecked cast with ClassCastException, which is caught, and the method falls
                // through to return null.
                try {
                    getLogger().info( "Remote notification received");
                    return  (HashMap<String, String>) intent.getSerializableExtra(REMOTE_NOTIFICATION_INTENT_EXTRAS_KEY);
                }
                catch (Exception ignored) { }
            }
        }

        return null;
    }


    /**
     * NotificationChannel exists only on Android O and later, so sendNotification calls this only
     * there. Creating a channel with an existing id adds no second channel, so calling this before
     * every notification is fine. The channel shows no badge and shows content on the lock screen.
     */
    private static void createChannel( Context context ) {
        // Create Notification channel for Android Oreo

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Application Notifications");
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
        }
    }




    /**
     * Shared by createChannel and the builder, so notifications land in the channel created there.
     */
    private static final String CHANNEL_ID = "notifications_channel";

    /**
     * Reads the keys title, body, icon and sound from data; a missing key gives null, and data
     * itself must not be null.
     */
    public static void sendNotification( Context context, HashMap<String, String> data ) {

        // Check Android version for channel creation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
        }

        String title = data.get("title");
        String message = data.get("body");
        String icon = data.get("icon");
        String sound = data.get("sound");

        getLogger().debug( "Message Notification title: " + title );
        getLogger().debug( "Message Notification body: " + message );
        getLogger().debug( "Message Notification icon: " + icon );
        getLogger().debug( "Message Notification sound: " + sound );

        // The icon names a drawable in the application's package. getIdentifier returns 0 when no
        // drawable matches, and the app icon is then used instead.
        int notifSmallIconId = context.getResources().getIdentifier(BibleApplication.getContext().getPackageName() + ":drawable/" + icon, null, null);
        if ( notifSmallIconId == 0 ) {
            notifSmallIconId = R.drawable.ic_app;
        }

        // Create Intent
        Intent intent = new Intent(context, InitActivity.class);
        // If InitActivity is already in the task, the activities above it are closed and it
        // receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.setAction(REMOTE_NOTIFICATION_INTENT_ACTION);
        intent.putExtra("notificationData",data);

        // The request code 0 is the same on every call, so with FLAG_UPDATE_CURRENT a later
        // notification replaces the extras of an earlier pending intent. FLAG_ONE_SHOT lets the
        // pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 , intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // An empty or absent sound keeps the default notification tone. A non-empty name becomes a
        // raw-resource URI in this package, and Uri.parse does not check that the resource exists.
        if( sound != null && !sound.isEmpty() ) {
            try {
                soundUri = Uri.parse( "android.resource://" + context.getPackageName() + "/raw/" + sound );
            } catch ( Exception e ) {
                getLogger().error( "Error creating sound link: " + sound, e);
            }
        }

        // On Android O and later the channel's settings decide sound and lights, so setSound and
        // setLights take effect only on older versions.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app))
                        .setSmallIcon(notifSmallIconId)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setLights(Color.BLUE, 1, 1)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id means each new notification replaces the one shown before rather than
        // adding another.
        notificationManager.notify(1492 /* ID of notification */, notificationBuilder.build());
    }


}
