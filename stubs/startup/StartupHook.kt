// Stands in for the host's start-up hooks.
package startup

class PendingAction(var runnable: Runnable?)

class StartupHook(private val work: Runnable) {
    private var triggered = false

    companion object {
        // Runs the hook's work once, however often it is triggered.
        fun trigger(hook: StartupHook) {
            if (hook.triggered) return
            hook.triggered = true
            hook.work.run()
        }
    }
}
