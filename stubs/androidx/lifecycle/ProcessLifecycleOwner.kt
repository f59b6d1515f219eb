// Stands in for the lifecycle library's process lifecycle owner, which keeps these private.
package androidx.lifecycle

class ProcessLifecycleRegistry {
    var state = Lifecycle.State.RESUMED

    fun handleLifecycleEvent(event: Lifecycle.Event) {
        state = event.targetState
    }
}

class ProcessLifecycleOwner {
    val registry = ProcessLifecycleRegistry()
    var resumedCounter = 0
    var startedCounter = 0
    var pauseSent = false
    var stopSent = false
}
