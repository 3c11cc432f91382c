/*
 * Drives the second screen shown on a Cast device. startCasting starts a remote display session
 * and watches the device's media route; showPresentation builds the CastPresentation on the
 * display it is given and shows whatever is stored. While a media item is set, it takes the
 * screen: text updates are only stored, and stopMedia draws the latest verse again. stopCasting,
 * the route callback and the session callbacks each clear _castDevice and dismiss the
 * presentation, so isCasting follows them.
 */
package com.jalrafen.audiobible.cast;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Display;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.manager.IManager;
import com.google.android.exoplayer2.C;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Casting to a TV: a Cast remote display session on the chosen device shows the second screen,
 * the current verse of the Bible player in the Bible's styles or the media the cast controller
 * plays there. The verse and the media are kept here, so whichever is set before the session is up
 * shows when it starts. When the device's route is unselected, or the session ends on its own,
 * casting stops.
 */
public class CastManager implements IManager
{
    private final Logger _logger = LoggerFactory.getLogger(CastManager.class);
    private final Context _context;

    private boolean _initialized;
    private boolean _castingSupported;
    private CastDevice _castDevice;
    private MediaRouter _mediaRouter;
    private CastPresentation _presentation;

    private String _htmlPath;
    private List<String> _styleSheets;
    private String _title;
    private String _html;
    private String _textPosition;

    private MediaItem _mediaItem;
    private long _mediaStartTime;
    private String _mediaPlaceholderUrl;
    private MediaCastCallbacks _mediaCallbacks;
    private boolean _mediaIsLive;
    private boolean _closedCaptionEnabled;

    public CastManager(Context context)
    {
        _context = context.getApplicationContext();
    }

    @Override
    public void initialize()
    {
        // Needs KitKat or later and working Google Play services; without them startCasting does
        // nothing.
        _castingSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_context) == ConnectionResult.SUCCESS;
        _initialized = true;
    }

    @Override
    public boolean isInitialized()
    {
        return _initialized;
    }

    @Override
    public void postInitialize()
    {
    }

    @Override
    public void doUpdate()
    {
    }

    @Override
    public void shutdown()
    {
        stopCasting();
        _initialized = false;
    }

    public boolean isCastingSupported()
    {
        return _castingSupported;
    }

    public boolean isCasting()
    {
        return _castDevice != null;
    }

    /**
     * Starts the second screen on the device; the notification shown while casting opens the given
     * screen. Called on the main thread.
     */
    public void startCasting(CastDevice castDevice, Activity activity)
    {
        // Picking the device already cast to is ignored; a different device first ends the running
        // session.
        if (!_castingSupported || castDevice == null || castDevice.equals(_castDevice)) {
            return;
        }
        if (_castDevice != null) {
            stopCasting();
        }
        _castDevice = castDevice;
        _logger.info("Casting to " + castDevice.getFriendlyName());

        // The route callback is added once and kept; later casts reuse it.
        watchRoute();

        // With an activity, SINGLE_TOP reuses that screen when it is already on top; without one,
        // the notification opens the app's launcher screen.
        Intent intent = activity != null
                ? new Intent(_context, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                : _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23, and newer Android versions refuse a PendingIntent
            // that has no mutability flag.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        CastRemoteDisplayLocalService.NotificationSettings settings = new CastRemoteDisplayLocalService.NotificationSettings.Builder()
                .setNotificationPendingIntent(PendingIntent.getActivity(_context, 0, intent, flags))
                .build();

        CastRemoteDisplayLocalService.startService(_context, CastPresentationService.class,
                _context.getString(R.string.cast_remote_display_app_id), castDevice, settings, new SessionCallbacks());
    }

    public void stopCasting()
    {
        // Only a running session is stopped; the presentation is dismissed in every case.
        if (_castDevice != null) {
            _logger.info("Stopped casting to " + _castDevice.getFriendlyName());
            _castDevice = null;
            CastRemoteDisplayLocalService.stopService();
        }
        dismissPresentation();
    }

    private void watchRoute()
    {
        if (_mediaRouter == null) {
            _mediaRouter = MediaRouter.getInstance(_context);
            MediaRouteSelector selector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                    .build();
            _mediaRouter.addCallback(selector, new MediaRouter.Callback()
            {
                @Override
                public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route)
                {
                    // Unselecting the route of some other device leaves casting running.
                    if (_castDevice != null && _castDevice.equals(CastDevice.getFromBundle(route.getExtras()))) {
                        stopCasting();
                    }
                }
            });
        }
    }

    private void leaveRoute()
    {
        if (_mediaRouter != null) {
            // Only a selected route that carries a Cast device is unselected, so a non-Cast route
            // such as the phone's own output stays selected.
            CastDevice routeDevice = CastDevice.getFromBundle(_mediaRouter.getSelectedRoute().getExtras());
            if (routeDevice != null) {
                _mediaRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
            }
        }
    }

    private class SessionCallbacks implements CastRemoteDisplayLocalService.Callbacks
    {
        @Override
        public void onServiceCreated(CastRemoteDisplayLocalService service)
        {
        }

        @Override
        public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service)
        {
            _logger.info("Cast session started");
        }

        @Override
        public void onRemoteDisplaySessionError(Status errorReason)
        {
            _logger.error("Cast session error: " + errorReason.getStatusMessage());
            MediaCastCallbacks callbacks = _mediaCallbacks;
            // _castDevice is cleared before the error reaches the callbacks, so isCasting already
            // reads false inside them.
            _castDevice = null;
            dismissPresentation();
            if (callbacks != null) {
                callbacks.onMediaError(new Exception(errorReason.getStatusMessage()));
            }
            leaveRoute();
        }

        @Override
        public void onRemoteDisplaySessionEnded(CastRemoteDisplayLocalService service)
        {
            // Skipped when stopCasting or a session error has already cleared the device, so
            // teardown does not run twice.
            if (_castDevice != null) {
                _logger.info("Cast session ended by the device");
                _castDevice = null;
                dismissPresentation();
                leaveRoute();
            }
        }
    }

    void showPresentation(Context serviceContext, Display display)
    {
        // A display from a new session replaces any earlier presentation.
        dismissPresentation();
        _presentation = new CastPresentation(serviceContext, display);
        _presentation.show();
        // Stored media wins over text, so media set before the session came up starts as soon as
        // the screen shows.
        if (_mediaItem != null) {
            _presentation.playMedia(_mediaItem, _mediaStartTime, _mediaPlaceholderUrl, _mediaCallbacks);
        } else {
            showText();
        }
    }

    void dismissPresentation()
    {
        // Does nothing when no presentation is shown, so every stop path can call it.
        if (_presentation != null) {
            _presentation.dismiss();
            _presentation = null;
        }
    }

    // region second screen text

    public void setHtmlPath(String htmlPath)
    {
        _htmlPath = htmlPath;
    }

    public void setStyleSheets(List<String> styleSheets)
    {
        _styleSheets = styleSheets;
    }

    /**
     * The verse to show; textPosition is where it sits on the screen ("top", "middle", "bottom").
     */
    public void setText(String title, String html, String textPosition)
    {
        _title = title;
        _html = html;
        _textPosition = textPosition;
        showText();
    }

    private void showText()
    {
        // Without a presentation, or while media plays, the verse is only stored.
        if (_presentation != null && _mediaItem == null) {
            _presentation.showText(_title, _html, _textPosition, _styleSheets, _htmlPath);
        }
    }

    // endregion

    // region media

    /**
     * Plays the item on the device from startTimeMs; the placeholder (a page or a picture) shows
     * while audio plays. The callbacks hear of its progress until stopMedia.
     */
    public void setMedia(MediaItem mediaItem, long startTimeMs, String placeholderUrl, MediaCastCallbacks callbacks)
    {
        _mediaItem = mediaItem;
        _mediaStartTime = startTimeMs;
        _mediaPlaceholderUrl = placeholderUrl;
        _mediaCallbacks = callbacks;
        // Each new item starts with captions off; the live flag is left as it was and only
        // stopMedia resets it.
        _closedCaptionEnabled = false;
        if (_presentation != null) {
            _presentation.playMedia(mediaItem, startTimeMs, placeholderUrl, callbacks);
        }
    }

    public void setMediaIsLive(boolean live)
    {
        _mediaIsLive = live;
    }

    public void playMedia()
    {
        if (_presentation != null) {
            _presentation.setPlaying(true);
        }
    }

    public void pauseMedia()
    {
        if (_presentation != null) {
            _presentation.setPlaying(false);
        }
    }

    /**
     * Stops the media; the device goes back to the verse.
     */
    public void stopMedia()
    {
        _mediaItem = null;
        _mediaCallbacks = null;
        _mediaIsLive = false;
        _closedCaptionEnabled = false;
        if (_presentation != null) {
            _presentation.stopMedia();
            showText();
        }
    }

    public void setMediaPosition(long positionMs)
    {
        // Seeking is skipped for live media, which also reports no duration.
        if (_presentation != null && !_mediaIsLive) {
            _presentation.seekTo(positionMs);
        }
    }

    /**
     * In milliseconds.
     */
    public long getMediaPosition()
    {
        // 0 while no presentation is shown.
        return _presentation != null ? _presentation.getPosition() : 0;
    }

    /**
     * In milliseconds; C.TIME_UNSET while unknown and for live media.
     */
    public long getMediaDuration()
    {
        return _presentation != null && !_mediaIsLive ? _presentation.getDuration() : C.TIME_UNSET;
    }

    public boolean hasClosedCaption()
    {
        return _presentation != null && _presentation.hasClosedCaption();
    }

    public boolean isClosedCaptionEnabled()
    {
        return _closedCaptionEnabled;
    }

    public void setClosedCaptionEnabled(boolean enabled)
    {
        // Turning captions on is refused when the current media has none: with no presentation,
        // true still gives false.
        _closedCaptionEnabled = enabled && hasClosedCaption();
        if (_presentation != null) {
            _presentation.setClosedCaptionVisible(_closedCaptionEnabled);
        }
    }

    // endregion
}
