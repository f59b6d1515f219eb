// Stands in for the Flutter engine and its native side, as far as the font prefetch reaches them.
package fonts

class FlutterJni(private val prefetch: () -> Unit) {
    fun prefetchDefaultFontManager() = prefetch()
}

class FlutterEngine(val jni: FlutterJni)

class FontPrefetch(val engine: FlutterEngine)
