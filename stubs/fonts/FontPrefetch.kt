// Stands in for the Flutter engine's font prefetch.
package fonts

class FlutterJni(private val prefetch: () -> Unit) {
    /**
     * Runs the handed-in function here, where the Flutter engine's call goes to native code.
     */
    fun prefetchDefaultFontManager() = prefetch()
}

class FlutterEngine(val jni: FlutterJni)

class FontPrefetch(val engine: FlutterEngine)
