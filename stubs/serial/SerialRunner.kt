// Stands in for the host's serial executor, which runs its queued tasks one at a time.
package serial

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class SerialRunner(val executor: Executor) {
    val queue = ConcurrentLinkedQueue<Runnable>()
    val running = AtomicBoolean()
}
