package com.soularc.studious.audio

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import bridge.ChannelResult
import messaging.MethodCallMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Starts the app under Robolectric, its host here, and plays the Flutter engine's part (README).
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val channel = Robolectric.buildActivity(MainActivity::class.java).setup().get().mediaChannel
        val result = ChannelResult { reply -> println("reply: $reply") }
        channel.onMethodCall(MethodCallMessage("setMetadata", mapOf("title" to "Clair de Lune", "artist" to "Debussy")), result)
        channel.onMethodCall(MethodCallMessage("start", null), result)
        Robolectric.buildService(MediaService::class.java, shadowOf(app).nextStartedService).create()
        channel.onMethodCall(MethodCallMessage("setPlaying", mapOf("playing" to true)), result)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last().extras
        println("Notification: ${shown.getCharSequence(Notification.EXTRA_TITLE)} - ${shown.getCharSequence(Notification.EXTRA_TEXT)}")
    }
}
