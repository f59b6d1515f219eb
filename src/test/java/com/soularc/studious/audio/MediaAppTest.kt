/*
 * Exercises the media channel end to end: a MainActivity built by Robolectric receives method
 * calls through call, and a MediaService is created when a test needs the session or the
 * notification. The ChannelResult used here records listOf(value) for a success and null for
 * notImplemented, so each reply shows whether a method was handled. Playback state is read from
 * private fields by reflection, and notifications are read from the shadow NotificationManager.
 * The last three tests build MediaChannelHandler with other arguments to check its roles as key
 * event responder, codec scorer and renderer factory.
 */
package com.soularc.studious.audio

import android.Manifest
import android.app.*
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.session.*
import android.net.Uri
import android.os.*
import app.platform.channels.MediaChannelHandler
import bridge.ChannelResult
import codec.CodecDescriptor
import extension.*
import input.KeyEventResponder
import media.TrackFormat
import messaging.MethodCallMessage
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField
import playback.RendererListener
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class MediaAppTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val replies = ArrayList<Any?>()

    private fun call(method: String, arguments: Map<String, Any?>? = null) =
        activity.mediaChannel.onMethodCall(MethodCallMessage(method, arguments), ChannelResult { replies.add(it) })

    private fun startService(): MediaService = Robolectric.buildService(MediaService::class.java).create().get()

    private fun shown(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    private fun playbackState(service: MediaService) =
        getField<PlaybackState>(getField<MediaSession>(service, "session"), "mPlaybackState")

    /**
     * instance is a companion field, so it is reset here to keep one test's service from reaching
     * the next.
     */
    @After
    fun forgetService() {
        MediaService.instance = null
    }

    // The README's start command: plays the Flutter engine's part and prints the notification.
    @Test
    fun startsAndShowsTheMediaNotification() {
        assertEquals("com.soularc.studious.audio", app.packageName)
        // With the permission granted, start starts the service at once, unlike the next test.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        call("setMetadata", mapOf("title" to "Clair de Lune", "artist" to "Debussy"))
        call("start")
        // Robolectric only records the start request, so the test creates the service that start
        // asked for.
        Robolectric.buildService(MediaService::class.java, shadowOf(app).nextStartedService).create()
        call("setPlaying", mapOf("playing" to true))
        val shown = shown().extras
        println("Notification: ${shown.getCharSequence(Notification.EXTRA_TITLE)} - ${shown.getCharSequence(Notification.EXTRA_TEXT)}")
        assertEquals("Clair de Lune" to "Debussy", shown.getCharSequence(Notification.EXTRA_TITLE) to shown.getCharSequence(Notification.EXTRA_TEXT))
        // Each of the three handled calls is answered with success(null), recorded as [null].
        assertEquals(List(3) { listOf(null) }, replies)
    }

    @Test
    fun startWithoutPermissionAsksFirstThenStartsAndStopStops() {
        call("start")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Without the permission, start requests it with code 1001 and sets the flag, and the
        // service starts only in onRequestPermissionsResult.
        assertEquals(1001, request.requestCode)
        assertTrue(MainActivity.notificationPermissionRequested)
        assertNull(shadowOf(app).nextStartedService)

        activity.onRequestPermissionsResult(1001, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertFalse(MainActivity.notificationPermissionRequested)
        assertEquals(MediaService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        call("stop")
        assertEquals(MediaService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(listOf(listOf(null), listOf(null)), replies)
    }

    @Test
    fun setMetadataIsStoredWithoutAServiceAndFallsBack() {
        // artist 7 is not a String and falls back to "". duration 5000 is an Int and is stored as
        // 5000L.
        call("setMetadata", mapOf("title" to "Song", "artist" to 7, "duration" to 5000))
        assertEquals(listOf("Song", "", 5000L), listOf(MediaService.title, MediaService.artist, MediaService.duration))
    }

    @Test
    fun artworkIsLoadedOncePerUri() {
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val opened = ArrayList<Uri>()
        val uri = Uri.parse("content://art/cover")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { opened.add(uri); png.toByteArray().inputStream() }
        startService()

        call("setMetadata", mapOf("title" to "Nocturne", "artUri" to uri.toString()))
        // The same URI set twice must be opened only once, as the opened list checks.
        call("setMetadata", mapOf("title" to "Nocturne", "artUri" to uri.toString()))
        val deadline = System.currentTimeMillis() + 5000
        // The artwork is loaded off the calling thread, so the test polls for up to 5 seconds.
        while (MediaService.artwork == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertNotNull(MediaService.artwork)
        assertNotNull(shown().getLargeIcon())
        assertEquals("Nocturne", shown().extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(listOf(uri), opened)

        // Switching to another URI clears the previous bitmap immediately.
        call("setMetadata", mapOf("artUri" to "content://art/other"))
        assertNull(MediaService.artwork)
    }

    @Test
    fun setPlayingAndSetPositionUpdateThePlaybackState() {
        val service = startService()
        // "yes" is not a Boolean, so the state stays paused.
        call("setPlaying", mapOf("playing" to "yes"))
        assertEquals(PlaybackState.STATE_PAUSED, playbackState(service).state)
        call("setPlaying", mapOf("playing" to true))
        assertEquals(PlaybackState.STATE_PLAYING, playbackState(service).state)

        // With lastNotifyTime at 0 the first setPosition reposts the notification with "First".
        // The call right after updates the session position but leaves the title at "First".
        MediaService.lastNotifyTime = 0
        MediaService.title = "First"
        call("setPosition", mapOf("position" to 42))
        assertEquals(42L, playbackState(service).position)
        MediaService.title = "Second"
        call("setPosition", mapOf("position" to 43))
        assertEquals(43L, playbackState(service).position)
        assertEquals("First", shown().extras.getCharSequence(Notification.EXTRA_TITLE))

        // "seek" is not handled, so notImplemented yields a null reply.
        call("seek")
        assertNull(replies.last())
    }

    @Test
    fun keyEventReplyReachesTheResponder() {
        val answers = ArrayList<Boolean>()
        // onReply with "handled" true gives true; a null reply or a missing key gives false.
        val handler = MediaChannelHandler(MediaChannelHandler(KeyEventResponder { answers.add(it) }))
        handler.onReply(JSONObject("{\"handled\": true}"))
        handler.onReply(null)
        handler.onReply(JSONObject("{}"))
        assertEquals(listOf(true, false, false), answers)
    }

    @Test
    fun codecScoresOneOnlyForAMatchingTypeThatSupportsTheFormat() {
        // The format is eac3-joc with 6 channels. Plain eac3 also scores 1 through the alternative
        // MIME type; a 2-channel codec cannot take 6 channels, and any other type scores 0.
        val handler = MediaChannelHandler(TrackFormat("audio/eac3-joc", 6))
        assertEquals(1, handler.score(CodecDescriptor("audio/eac3-joc", 8)))
        assertEquals(1, handler.score(CodecDescriptor("audio/eac3", 8)))
        assertEquals(0, handler.score(CodecDescriptor("audio/eac3", 2)))
        assertEquals(0, handler.score(CodecDescriptor("audio/mp4a-latm", 8)))
    }

    @Test
    fun rendererFactoryAppendsTheExtensionRenderer() {
        val listeners = List(4) { object : RendererListener {} }
        val renderers = MediaChannelHandler(ExtensionHost(app))
            .createRenderers(Handler(Looper.getMainLooper()), listeners[0], listeners[1], listeners[2], listeners[3])
        // The four listeners come back on the first four renderers in order, and the extension
        // renderer is appended fifth.
        assertEquals(listeners, renderers.take(4).map { it.listener })
        assertTrue(renderers[4] is ExtensionRenderer)
    }
}
