// Stands in for the RPC library's calls, call steps and idle timer.
package transport

import scheduling.ScheduledRunnable
import java.util.concurrent.Executor

class Call(val callExecutor: Executor, val listener: Runnable)

class CallWrapper(val call: Call)

class CallTask(private val step: Runnable) {
    fun runStep() = step.run()
}

class TimerHandle(val runnable: ScheduledRunnable) {
    fun cancel() {
        runnable.cancelled = true
    }
}

class IdleTimer {
    var handle: TimerHandle? = null
    var pending: Runnable? = null
}
