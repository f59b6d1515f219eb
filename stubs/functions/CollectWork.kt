// Stands in for the database library's update function and garbage collection pass.
package functions

import com.google.android.gms.tasks.Task
import core.TransactionContext
import local.GcCollector
import local.GcResult
import local.GcTarget
import java.util.concurrent.Callable

fun interface TaskFunction {
    fun apply(context: TransactionContext): Task<*>
}

class CollectWork(val kind: Int, private val collector: GcCollector, private val target: GcTarget) : Callable<GcResult> {
    // Removes the least recently read documents past the target, sparing those with pending writes.
    override fun call() = GcResult(
        collector.persistence.execute(
            "DELETE FROM remote_documents WHERE path IN (SELECT path FROM remote_documents " +
                "ORDER BY read_time DESC LIMIT -1 OFFSET ?) AND path NOT IN (SELECT path FROM mutations)",
            target.maxDocuments.toString()
        )
    )
}
