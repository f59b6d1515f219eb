// Stands in for the Flutter engine's channel result, which answers a call through its reply.
package bridge

import messaging.MethodResult
import messaging.ReplyCallback

class ChannelResult(private val reply: ReplyCallback) : MethodResult {
    // A success is sent as a one-element envelope, so that it can be told from notImplemented.
    override fun success(value: Any?) = reply.onReply(listOf(value))

    override fun notImplemented() = reply.onReply(null)
}
