// Stands in for the Flutter engine's method-channel message types.
package messaging

class MethodCallMessage(val method: String?, val arguments: Any?) {
    /**
     * Arguments that are not a map give null here, unlike Flutter's MethodCall, which reads a JSON
     * object and throws on other types.
     */
    fun argument(key: String): Any? = (arguments as? Map<*, *>)?.get(key)
}

interface MethodHandler {
    fun onMethodCall(call: MethodCallMessage, result: MethodResult)
}

interface MethodResult {
    fun success(value: Any?)
    fun notImplemented()
}

fun interface ReplyCallback {
    fun onReply(reply: Any?)
}
