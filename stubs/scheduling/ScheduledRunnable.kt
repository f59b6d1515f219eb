// Stands in for the RPC library's scheduled runnable, which runs unless it was cancelled first.
package scheduling

class ScheduledRunnable(private val work: Runnable) : Runnable {
    var started = false
    var cancelled = false

    override fun run() {
        if (cancelled) return
        started = true
        work.run()
    }
}
