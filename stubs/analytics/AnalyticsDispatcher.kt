// Stands in for the media player's analytics collector and its listeners.
package analytics

import android.os.SystemClock

class ListenerEvent(val kind: Int)

fun interface AnalyticsListener {
    fun onEvent(time: Long, id: Int, event: ListenerEvent)
}

class ListenerSet(listeners: Collection<AnalyticsListener>) {
    val listeners = ArrayList(listeners)

    fun release() = listeners.clear()
}

class AnalyticsDispatcher(listeners: Collection<AnalyticsListener>) {
    val listeners = ListenerSet(listeners)

    /**
     * Reads the system clock directly, where the library's collector reads its injected clock.
     */
    fun currentEventTime() = SystemClock.elapsedRealtime()

    fun sendEvent(time: Long, id: Int, event: ListenerEvent) {
        for (listener in listeners.listeners) listener.onEvent(time, id, event)
    }
}
