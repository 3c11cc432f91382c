/*
 * Bound Android service that holds an ExoPlayer and stays in the foreground with a media-style
 * notification while a client is bound. onBind moves the service to the foreground and returns a
 * VideoServiceBinder. Through the binder a client gets the player and track selector, sets the
 * track title shown in the notification, and releases the player or replaces it with a new one.
 * The service and the binder share exoPlayer, trackSelector and currentTrack. createPlayer assigns
 * a new trackSelector each time it runs, so after resetExoPlayer the selector matches the new
 * player. onDestroy leaves the foreground and cancels the notification.
 */
package com.jalrafen.audiobible.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

class MediaPlayerService : Service() {

    /**
     * createChannel and the notification builder both use this id; on API 26 and later they must
     * match for the notification to be shown.
     */
    private val CHANNEL_ID = "media_playback_channel"

    private var exoPlayer: SimpleExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Text shown as the notification body; it starts empty and changes only when
     * setCurrentTrackTitle receives a non-null title.
     */
    private var currentTrack = ""

    override fun onBind(intent: Intent?): IBinder? {
        // Each bind posts the notification again and returns a new binder, but every binder reads
        // the same service fields.
        startForeground()
        return VideoServiceBinder()
    }

    override fun onCreate() {
        super.onCreate()
        createPlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopForeground()
    }

    private fun releaseExoPlayer() {
        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * Builds a player with adaptive track selection and playWhenReady set, so playback starts as
     * soon as media is prepared. As a side effect it overwrites trackSelector.
     */
    private fun createPlayer(): SimpleExoPlayer {
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        trackSelector = DefaultTrackSelector(this, trackSelectionFactory)

        val renderFactory = DefaultRenderersFactory(this)
        // The !! holds because trackSelector was assigned three lines above.
        val player = SimpleExoPlayer.Builder(this, renderFactory).setTrackSelector(this.trackSelector!!).build()
        player.playWhenReady = true
        return player
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    //  Notification
    //
    /////////////////////////////////////////////////////////////////////////////

    private fun stopForeground() {
        // Passing true removes the foreground notification; the cancel below clears it by
        // NOTIFICATION_ID as well.
        stopForeground(true)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
    }

    private fun startForeground() {
        startForeground(NOTIFICATION_ID, this.getNotification())
    }

    private fun getNotification(): Notification {

        // Notification channels exist only from API 26 (O). Creating a channel again with the same
        // id does not add a second one, so this runs on every notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannel()
        }

        val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)

        val notificationIntent = Intent(applicationContext, MediaPlayerActivity::class.java)
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this request code and refreshes it;
        // tapping the notification opens MediaPlayerActivity.
        val intent = PendingIntent.getActivity(applicationContext, 22220, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
               .setSmallIcon(R.drawable.ic_media_play)
               .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
               .setContentTitle(getString(R.string.app_name_full))
               .setContentText(currentTrack)
               .setContentIntent(intent)

        val style = MediaStyle()
        style.setShowCancelButton(false)
        builder.setStyle(style)
        return builder.build()
    }

    private fun createChannel() {
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelName = "Media playback"
        // With IMPORTANCE_LOW the notification is posted without sound, which suits an ongoing
        // playback notice.
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(CHANNEL_ID, channelName, importance)
        channel.description = "Media playback controls"
        channel.setShowBadge(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        mNotificationManager.createNotificationChannel(channel)
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    //  Internal
    //
    /////////////////////////////////////////////////////////////////////////////

    companion object {
        /**
         * startForeground and the cancel in stopForeground use this same id, so repeated
         * startForeground calls replace one notification instead of adding more.
         */
        private const val NOTIFICATION_ID = 617211426
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    //  Binder
    //
    /////////////////////////////////////////////////////////////////////////////

    inner class VideoServiceBinder : Binder() {
        fun getExoPlayerInstance() : SimpleExoPlayer? {
            return exoPlayer
        }

        fun getExoTrackSelector(): DefaultTrackSelector? {
            return trackSelector
        }

        /**
         * A null title keeps the previous text; in both cases startForeground runs again and
         * reposts the notification with the current title.
         */
        fun setCurrentTrackTitle(track: String?) {
            if(track != null)
                currentTrack = track
            startForeground()
        }

        /**
         * After this, getExoPlayerInstance returns null until resetExoPlayer runs.
         */
        fun releasePlayer() {
            this@MediaPlayerService.releaseExoPlayer()
        }

        /**
         * Releases the current player, if there is one, and stores a newly built one. Clients that
         * kept the old instance from getExoPlayerInstance must fetch it again.
         */
        fun resetExoPlayer() {
            exoPlayer?.release()
            exoPlayer = createPlayer()
        }

    }

}
