// Stands in for the database library's work queue: one scheduled thread.
package async

import app.task.ActionRunnable
import shared.SlotHolder
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

enum class TimerKind { INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK_TIMEOUT }

class WorkQueue {
    @Volatile private var thread: Thread? = null
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "WorkQueue").apply { isDaemon = true; thread = this }
    }
    val executor: Executor = scheduler

    // Returns the delayed task's handle; call it on the queue so that the future is set before it runs.
    fun schedule(kind: TimerKind, delayMs: Long, runnable: Runnable): SlotHolder {
        val holder = SlotHolder(runnable, null, this)
        holder.second = scheduler.schedule(ActionRunnable(holder, 11), delayMs, TimeUnit.MILLISECONDS)
        return holder
    }

    fun verifyOnQueue() = check(Thread.currentThread() === thread) { "Not on the work queue" }
}
