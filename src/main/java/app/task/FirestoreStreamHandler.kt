package app.task

import channel.EventEmitter
import channel.StreamListener

// Streams a query's events to the engine's event sink until the stream is cancelled.
class FirestoreStreamHandler(var events: EventEmitter?) : StreamListener {
    override fun onCancel(arguments: Any?) {
        // Once cancelled the handler holds no sink, so events reads null.
        events = null
    }
}
