/*
 * Routes several unrelated callbacks through one class, and each callback casts host to the type
 * it needs: a track format for codec scoring, another handler for key-event replies, an extension
 * host for building renderers, and the main activity for method calls. A mismatched host type
 * makes that callback throw ClassCastException. The method-call path writes playback state into
 * MediaService's static fields first and then asks the running service instance, if there is one,
 * to update its session and notification. Because of this order the service always reads the
 * values that were just written.
 */
package app.platform.channels

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.util.Log
import bridge.ChannelResult
import codec.CodecDescriptor
import codec.CodecScorer
import codec.CodecSelector
import com.soularc.studious.audio.MainActivity
import com.soularc.studious.audio.MediaService
import compat.PermissionHelper
import extension.ExtensionHost
import extension.ExtensionRenderer
import input.KeyEventResponder
import media.TrackFormat
import messaging.MethodCallMessage
import messaging.MethodHandler
import messaging.MethodResult
import messaging.ReplyCallback
import playback.PlaybackRenderer
import playback.RendererFactory
import playback.RendererListener
import renderer.BaseRendererFactory
import java.util.Arrays
import org.json.JSONException
import org.json.JSONObject

class MediaChannelHandler(val host: Any) : RendererFactory, ReplyCallback, CodecScorer, MethodHandler {
    override fun score(codec: Any?): Int {
        val format = host as TrackFormat
        codec as CodecDescriptor
        // A codec matches when its mime type equals the format's sample mime type or the
        // selector's alternative mime type; a codec matching neither scores 0.
        if (!codec.mimeType.equals(format.sampleMimeType) && !codec.mimeType.equals(CodecSelector.alternativeMimeType(format))) return 0
        // Scores are binary, so a matching codec that cannot handle the format without the relaxed
        // check still scores 0, the same as a mismatch.
        return if (codec.supportsFormat(format, false)) 1 else 0
    }

    override fun onReply(reply: Any?) {
        val handler = host as MediaChannelHandler
        var handled = false
        // A null reply, or one where "handled" is missing or not a boolean, reports false to the
        // responder.
        if (reply != null) {
            try {
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (handler.host as KeyEventResponder).onResponse(handled)
    }

    override fun createRenderers(
        eventHandler: Handler,
        videoListener: RendererListener,
        audioListener: RendererListener,
        textListener: RendererListener,
        metadataListener: RendererListener,
    ): Array<PlaybackRenderer> {
        val host = host as ExtensionHost
        val renderers = BaseRendererFactory(host.context)
            .buildRenderers(eventHandler, videoListener, audioListener, textListener, metadataListener)
        // Append the extension's own renderer after the base ones.
        val withExtension = Arrays.copyOf(renderers, renderers.size + 1)
        // Arrays.copyOf pads the new slot with null, so it is filled here; with 4 base renderers
        // the copy has length 5 and the extension renderer takes index 4.
        withExtension[renderers.size] = ExtensionRenderer(host)
        return withExtension
    }

    override fun onMethodCall(call: MethodCallMessage, result: MethodResult) {
        val activity = host as MainActivity
        val method = call.method
        // A null or unrecognised method name falls through to notImplemented; each known branch
        // reports success and returns early.
        if (method != null) {
            when (method) {
                "start" -> {
                    // Request POST_NOTIFICATIONS permission on Android 13+ before starting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        PermissionHelper.checkPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        // In this branch the service is not started; only the flag is set and the
                        // permission request is made.
                        MainActivity.notificationPermissionRequested = true
                        // 1001 is the request code passed with this permission request.
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001
                        )
                    } else {
                        activity.startService(Intent(activity, MediaService::class.java))
                    }
                    (result as ChannelResult).success(null); return
                }
                "stop" -> {
                    activity.stopService(Intent(activity, MediaService::class.java))
                    (result as ChannelResult).success(null); return
                }
                "setMetadata" -> {
                    // Missing or wrongly typed arguments default to an empty string, and to 0 for
                    // duration.
                    val title    = call.argument("title")    as? String ?: ""
                    val artist   = call.argument("artist")   as? String ?: ""
                    val album    = call.argument("album")    as? String ?: ""
                    val artUri   = call.argument("artUri")   as? String ?: ""
                    val duration = call.argument("duration") as? Number ?: 0L
                    // Invalidate cached art if URI changed
                    if (artUri != MediaService.artUri) {
                        // Clearing both fields lets the guard below start a new artwork fetch for
                        // the new URI.
                        MediaService.artwork = null
                        MediaService.artworkRequestUri = ""
                    }
                    MediaService.title = title
                    MediaService.artist = artist
                    MediaService.album = album
                    MediaService.artUri = artUri
                    // A floating-point duration is truncated, so 1234.9 becomes 1234.
                    MediaService.duration = duration.toLong()
                    // Without a running service the fields are still stored, and only the session
                    // and notification updates are skipped.
                    val service = MediaService.instance
                    if (service != null) {
                        service.updateSession()
                        val currentUri = MediaService.artUri
                        // Start a background task for the artwork, at most once per URI.
                        if (currentUri.isNotEmpty() && MediaService.artwork == null && MediaService.artworkRequestUri != currentUri) {
                            // The URI is recorded before the thread starts, so a repeated
                            // setMetadata call with the same URI does not launch a second task.
                            MediaService.artworkRequestUri = currentUri
                            Thread(com.google.firebase.storage.y_2(6, service, currentUri)).start()
                        }
                        service.refreshNotification()
                    }
                    (result as ChannelResult).success(null); return
                }
                "setPlaying" -> {
                    // A missing or non-boolean argument is stored as not playing.
                    MediaService.isPlaying = call.argument("playing") as? Boolean ?: false
                    val service = MediaService.instance
                    if (service != null) {
                        service.updateSession()
                        service.refreshNotification()
                    }
                    (result as ChannelResult).success(null); return
                }
                "setPosition" -> {
                    // A missing position becomes 0, and a fractional value is truncated by toLong.
                    val positionMs = call.argument("position") as? Number ?: 0L
                    MediaService.position = positionMs.toLong()
                    val service = MediaService.instance
                    if (service != null) {
                        service.updateSession()
                        val now = System.currentTimeMillis()
                        // Refresh the notification at most once every 2 seconds.
                        if (now - MediaService.lastNotifyTime > 2000) {
                            MediaService.lastNotifyTime = now
                            service.refreshNotification()
                        }
                    }
                    (result as ChannelResult).success(null); return
                }
            }
        }
        (result as ChannelResult).notImplemented()
    }

}
