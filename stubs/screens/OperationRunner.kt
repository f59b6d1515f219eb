// Stands in for the host's screens: its activity and the runner of queued operations.
package screens

import android.app.Activity
import java.util.ArrayDeque

class HostActivity : Activity()

fun interface Operation {
    fun run()
}

class OperationRunner {
    val queue = ArrayDeque<Operation>()

    // Queues the operation, if any, then runs all that is queued, in order.
    fun perform(operation: Operation?) {
        operation?.let(queue::add)
        while (queue.isNotEmpty()) queue.poll().run()
    }
}
