// Stands in for the Flutter engine's event channel: its event sink and stream handler.
package channel

interface EventEmitter {
    fun success(event: Any?)
    fun error(code: String, message: String?, details: Any?)
}

interface StreamListener {
    fun onCancel(arguments: Any?)
}
