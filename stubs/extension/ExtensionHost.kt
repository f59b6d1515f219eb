// Stands in for a media player extension and its renderer.
package extension

import android.content.Context
import playback.PlaybackRenderer

class ExtensionHost(val context: Context)

class ExtensionRenderer(val host: ExtensionHost) : PlaybackRenderer(null, null)
