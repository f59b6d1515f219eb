/*
 * Runs store-side kinds 1 to 4 of ActionRunnable against a Robolectric SqlDatabase and a
 * WorkQueue: transaction commit, index backfill, garbage collection and overlay migration. Each
 * test seeds tables with SQL, runs one kind, and reads the results back with rows. Rescheduling is
 * checked through the delay left on the ScheduledFuture that a SlotHolder keeps in its second
 * slot.
 */
package app.task

import async.WorkQueue
import com.google.android.gms.tasks.*
import core.TransactionJob
import functions.TaskFunction
import local.*
import migrations.OverlayMigration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import remote.*
import shared.SlotHolder
import java.io.IOException
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class StoreTasksTest {
    private val db = SqlDatabase(RuntimeEnvironment.getApplication())
    private val queue = WorkQueue()

    // Each row becomes its columns joined by single spaces, for example "u a 2 new"; use closes
    // the cursor.
    private fun rows(sql: String) = db.query(sql).cursor().use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString(" ") { c.getString(it) } else null }.toList()
    }

    private fun <T> completed(task: Task<T>): Task<T> {
        // Polls every 5 ms with no timeout, so a task that never completes hangs the test.
        while (!task.isComplete) Thread.sleep(5)
        return task
    }

    // The 1000 ms taken off the full delay in the assertions allows for time that has passed since
    // scheduling.
    private fun delayOf(handle: SlotHolder?) = (handle!!.second as ScheduledFuture<*>).getDelay(TimeUnit.MILLISECONDS)

    @Test
    fun transactionCommitsOnlyWhenTheUpdateFunctionSucceeds() {
        val datastore = DatastoreClient()
        // Job i sets key "$i" to i, and only job 0's update function succeeds, so the store must
        // end as {"0": 0}.
        val (succeeding, failing) = listOf(Tasks.forResult("done"), Tasks.forException(IOException())).mapIndexed { i, outcome ->
            TransactionJob(RemoteCoordinator(datastore), TaskFunction { it.set("$i", i); outcome }, queue).also { ActionRunnable(it, 1).run() }
        }
        assertEquals("done", completed(succeeding.result.task).result)
        assertTrue(completed(failing.result.task).exception is IOException)
        assertEquals(mapOf("0" to 0), datastore.documents)
    }

    @Test
    fun indexBackfillIndexesEachDocumentOnceAndReschedules() {
        db.execute("INSERT INTO remote_documents VALUES ('a', '{}', 1), ('b', '{}', 2)")
        val holder = SlotHolder(null, queue, IndexBackfillTask(db))
        ActionRunnable(holder, 2).run()
        // The second pass indexes nothing new: it logs "Documents written: 0" and adds no second
        // entry for "a" or "b".
        ActionRunnable(holder, 2).run()
        assertEquals(listOf("a", "b"), rows("SELECT document_key FROM index_entries ORDER BY 1"))
        assertEquals(listOf("Documents written: 2", "Documents written: 0"), ShadowLog.getLogsForTag("IndexBackfiller").map { it.msg })
        assertTrue(delayOf(holder.first as SlotHolder) > IndexBackfillTask.delayMs - 1000)
    }

    @Test
    fun garbageCollectionRemovesTheLeastRecentlyReadUnlessPending() {
        db.execute("INSERT INTO remote_documents VALUES ('a', '{}', 1), ('b', '{}', 2), ('c', '{}', 3), ('d', '{}', 4)")
        db.execute("INSERT INTO mutations VALUES ('u', 1, 'a', '{}')")
        // Only "b" is removed. "a" has the oldest read value but a pending mutation, so the next
        // oldest goes instead.
        val scheduler = GcScheduler(GcCollector(db), GcTarget(2), queue)
        ActionRunnable(scheduler, 3).run()
        assertEquals(listOf("a", "c", "d"), rows("SELECT path FROM remote_documents ORDER BY 1"))
        assertTrue(scheduler.started)
        assertTrue(delayOf(scheduler.task) > GcTarget.intervalMs - 1000)
    }

    @Test
    fun overlayMigrationRunsOnlyWhenItsRowIsThere() {
        db.execute("INSERT INTO mutation_queues VALUES ('u')")
        db.execute("INSERT INTO mutations VALUES ('u', 1, 'a', 'old'), ('u', 2, 'a', 'new'), ('u', 2, 'b', 'b2')")
        ActionRunnable(OverlayMigration(db), 4).run()
        // Without the BUILD_OVERLAYS row the migration writes nothing.
        assertEquals(listOf<String>(), rows("SELECT * FROM document_overlays"))

        db.execute("INSERT INTO data_migrations VALUES ('BUILD_OVERLAYS')")
        ActionRunnable(OverlayMigration(db), 4).run()
        // For path "a", batch 2 overrides batch 1, so "new" wins, and the migration row is deleted
        // afterwards.
        assertEquals(listOf("u a 2 new", "u b 2 b2"), rows("SELECT * FROM document_overlays ORDER BY path"))
        assertEquals(listOf<String>(), rows("SELECT * FROM data_migrations"))
    }
}
