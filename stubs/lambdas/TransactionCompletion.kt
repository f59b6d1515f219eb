// Stands in for the database library's transaction completion and index backfill pass.
package lambdas

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import core.TransactionContext
import core.TransactionJob
import local.IndexBackfillTask
import java.util.concurrent.Callable

// Typed by the task it listens to, whatever its result type.
class TransactionCompletion<T>(val kind: Int, private val job: TransactionJob, private val context: TransactionContext) :
    OnCompleteListener<T> {
    override fun onComplete(task: Task<T>) {
        if (task.isSuccessful) {
            context.commit()
            job.result.setResult(task.result)
        } else {
            job.result.setException(task.exception!!)
        }
    }
}

class BackfillWork(private val task: IndexBackfillTask, val kind: Int) : Callable<Int> {
    // Writes an index entry for each stored document that has none; returns how many.
    override fun call() = task.persistence.execute(
        "INSERT INTO index_entries (document_key) SELECT path FROM remote_documents " +
            "WHERE path NOT IN (SELECT document_key FROM index_entries)"
    )
}
