// Stands in for the database library's backend, streams and connectivity state.
package remote

import android.util.Log
import async.WorkQueue
import shared.SlotHolder

// The backend server: an in-memory document store that applies committed writes.
class DatastoreClient {
    val documents = HashMap<String, Any?>()

    fun commit(writes: Map<String, Any?>) = documents.putAll(writes)
}

class RemoteCoordinator(val datastore: Any)

enum class StreamState { Initial, Open, Healthy }

class Backoff(var delayMs: Long = 0) {
    fun reset() {
        delayMs = 0
    }
}

class ManagedStream(val workQueue: WorkQueue) {
    var state = StreamState.Initial
    val backoff = Backoff()
    var healthCheckTask: SlotHolder? = null

    companion object {
        const val healthCheckTimeoutMs = 10_000L
    }
}

class StreamAction(private val stream: ManagedStream, val kind: Int) : Runnable {
    // Kind 1, the health check: a stream still open is healthy.
    override fun run() {
        if (stream.state == StreamState.Open) stream.state = StreamState.Healthy
    }
}

class ConnectivityTracker(var state: Int) {
    var timeoutTask: SlotHolder? = null

    fun reportIssue(message: String) {
        Log.w("OnlineStateTracker", message)
    }

    fun updateState(state: Int) {
        this.state = state
    }
}
