/*
 * Mirrors playback details kept in companion fields into a media session and a foreground
 * notification. Callers may set the fields before the service exists. onCreate publishes the
 * service as instance, builds the session and the notification channel, pushes the fields with
 * updateSession, and only then starts in the foreground. Later changes reach the session through
 * updateSession and the notification through refreshNotification; the artwork loader y_2 calls
 * both, in that order. onDestroy clears instance before releasing the session.
 */
package com.soularc.studious.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState

// Keeps the media session and its notification in the foreground while the app plays.
class MediaService : Service() {
    private lateinit var session: MediaSession
    private val notifications get() = getSystemService(NotificationManager::class.java)!!

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Set before updateSession and buildNotification, which read this lateinit session and
        // would throw if it were still unset.
        session = MediaSession(this, "MediaService")
        // Created before startForeground because the notification is built on CHANNEL_ID.
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW)
        )
        updateSession()
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    override fun onDestroy() {
        instance = null
        session.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null

    fun updateSession() {
        session.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
                .putBitmap(MediaMetadata.METADATA_KEY_ART, artwork)
                .build()
        )
        val state = if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
        // The position is stamped with the current time at playback speed 1.
        session.setPlaybackState(PlaybackState.Builder().setState(state, position, 1f).build())
    }

    fun refreshNotification() {
        // Posting again under NOTIFICATION_ID replaces the foreground notification instead of
        // adding a second one.
        notifications.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(artist)
            .setLargeIcon(artwork)
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken))
            .build()

    companion object {
        private const val CHANNEL_ID = "media"
        private const val NOTIFICATION_ID = 1
        var title = ""
        var artist = ""
        var album = ""
        var artUri = ""
        // y_2 keeps its bitmap only while this still equals the URI it loaded, so a slower, older
        // load cannot replace a newer request.
        var artworkRequestUri = ""
        @Volatile var artwork: Bitmap? = null
        var duration = 0L
        var position = 0L
        var lastNotifyTime = 0L
        var isPlaying = false
        var instance: MediaService? = null
    }
}
