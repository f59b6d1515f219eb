// Stands in for the Flutter engine's platform-view task that passes on a flag.
package io.flutter.plugin.platform

class j_2(private val handler: (Boolean) -> Unit) {
    fun c(flag: Boolean) = handler(flag)
}
