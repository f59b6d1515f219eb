package com.soularc.studious.audio

import android.Manifest
import android.app.Application
import bridge.ChannelResult
import messaging.MethodCallMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaAppTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val replies = ArrayList<Any?>()

    private fun call(method: String, arguments: Map<String, Any?>? = null) =
        activity.mediaChannel.onMethodCall(MethodCallMessage(method, arguments), ChannelResult { replies.add(it) })

    @Test
    fun startWithPermissionStartsTheService() {
        assertEquals("com.soularc.studious.audio", app.packageName)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        call("start")
        assertEquals(MediaService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(listOf(listOf(null)), replies)
    }
}
