// Stands in for the media player's default renderer factory.
package renderer

import android.content.Context
import android.os.Handler
import playback.PlaybackRenderer
import playback.RendererListener

class BaseRendererFactory(val context: Context) {
    fun buildRenderers(eventHandler: Handler, vararg listeners: RendererListener): Array<PlaybackRenderer> =
        Array(listeners.size) { PlaybackRenderer(eventHandler, listeners[it]) }
}
