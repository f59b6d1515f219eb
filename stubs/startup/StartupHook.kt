// Stands in for the host's start-up hooks.
package startup

class PendingAction(var runnable: Runnable?)

class StartupHook(private val work: Runnable) {
    private var triggered = false

    companion object {
        fun trigger(hook: StartupHook) {
            if (hook.triggered) return
            hook.triggered = true
            hook.work.run()
        }
    }
}
