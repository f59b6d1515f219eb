// Stands in for the media player's renderer and message types.
package playback

import android.os.Handler

interface RendererListener

interface RendererFactory {
    fun createRenderers(
        eventHandler: Handler,
        videoListener: RendererListener,
        audioListener: RendererListener,
        textListener: RendererListener,
        metadataListener: RendererListener,
    ): Array<PlaybackRenderer>
}

open class PlaybackRenderer(val eventHandler: Handler?, val listener: RendererListener?)

class PlaybackFailure(message: String) : Exception(message)

fun interface MessageTarget {
    fun handleMessage(type: Int, payload: Any?)
}

class PlaybackLoop

class QueuedMessage(val target: MessageTarget, val type: Int, val payload: Any?) {
    var isDelivered = false
    var isProcessed = false

    /**
     * The library ORs the flag into delivered and sets processed; here the two are swapped.
     */
    @Synchronized
    fun markProcessed(processed: Boolean) {
        isProcessed = isProcessed || processed
        isDelivered = true
        (this as Object).notifyAll()
    }
}
