// Stands in for the database library's local SQLite store and its maintenance.
package local

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import auth.UserIdentity
import batches.MutationBatchEntry
import shared.SlotHolder
import java.util.concurrent.Callable
import java.util.function.Consumer

class SqlDatabase(context: Context) : SQLiteOpenHelper(context, "store.db", null, 1) {
    val documentCache = DocumentCache(this)

    override fun onCreate(db: SQLiteDatabase) {
        listOf(
            "CREATE TABLE data_migrations (migration_name TEXT PRIMARY KEY)",
            "CREATE TABLE mutation_queues (uid TEXT PRIMARY KEY)",
            "CREATE TABLE mutations (uid TEXT, batch_id INTEGER, path TEXT, value TEXT)",
            "CREATE TABLE remote_documents (path TEXT PRIMARY KEY, contents TEXT, read_time INTEGER)",
            "CREATE TABLE document_overlays (uid TEXT, path TEXT, batch_id INTEGER, value TEXT, PRIMARY KEY (uid, path))",
            "CREATE TABLE index_entries (document_key TEXT PRIMARY KEY)",
        ).forEach(db::execSQL)
    }

    /**
     * Empty here, so the schema never changes on upgrade; the library runs its schema migrations
     * instead.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun query(sql: String, vararg args: String) = Query(writableDatabase, sql, args)

    fun execute(sql: String, vararg args: String): Int = writableDatabase.compileStatement(sql).use {
        it.bindAllArgsAsStrings(args)
        it.executeUpdateDelete()
    }

    /**
     * The action is ignored here; the library logs it at debug level and also notifies its
     * reference delegate when the transaction starts and commits.
     */
    fun runTransaction(action: String, work: Callable<*>): Any? {
        writableDatabase.beginTransaction()
        try {
            return work.call().also { writableDatabase.setTransactionSuccessful() }
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * The index manager is dropped here; the library's mutation queue keeps it to record the
     * collection parents of written documents.
     */
    fun mutationQueue(user: UserIdentity, indexManager: IndexManager) = MutationQueue(this, user)

    fun indexManager(user: UserIdentity) = IndexManager(user)

    fun overlayCache(user: UserIdentity) = OverlayCache(this, user)
}

class Query(private val db: SQLiteDatabase, private val sql: String, private val args: Array<out String>) {
    fun cursor(): Cursor = db.rawQuery(sql, args)

    fun forEach(consumer: Consumer<Cursor>) = cursor().use { while (it.moveToNext()) consumer.accept(it) }
}

// Kind 1 marks flags[0] when the row names the overlay migration.
class RowConsumer(private val flags: Array<Boolean>, val kind: Int) : Consumer<Cursor> {
    override fun accept(row: Cursor) {
        if (row.getString(0) == "BUILD_OVERLAYS") flags[0] = true
    }
}

class DocumentCache(private val database: SqlDatabase) {
    fun documentsFor(keys: Set<Any>): Map<String, String?> = keys.associate { key ->
        key.toString() to database.query("SELECT contents FROM remote_documents WHERE path = ?", key.toString())
            .cursor().use { if (it.moveToFirst()) it.getString(0) else null }
    }
}

class IndexManager(val user: UserIdentity)

class MutationQueue(private val database: SqlDatabase, private val user: UserIdentity) {
    fun batches(): ArrayList<MutationBatchEntry> {
        val writes = sortedMapOf<Int, MutableMap<String, String>>()
        database.query("SELECT batch_id, path, value FROM mutations WHERE uid = ?", user.uid).forEach { row ->
            writes.getOrPut(row.getInt(0)) { HashMap() }[row.getString(1)] = row.getString(2)
        }
        return writes.mapTo(ArrayList()) { (batchId, batchWrites) -> MutationBatchEntry(batchId, batchWrites) }
    }
}

class OverlayCache(private val database: SqlDatabase, private val user: UserIdentity) {
    fun saveOverlay(path: String, batchId: Int, value: String) {
        database.execute("INSERT OR REPLACE INTO document_overlays VALUES (?, ?, ?, ?)", user.uid, path, batchId.toString(), value)
    }
}

class IndexBackfillTask(val persistence: SqlDatabase) {
    companion object {
        const val delayMs = 60_000L
    }
}

class GcCollector(val persistence: SqlDatabase)

// At most this many stored documents are kept.
class GcTarget(val maxDocuments: Int) {
    companion object {
        const val intervalMs = 5 * 60_000L
    }
}

class GcResult(val removed: Int)

class GcScheduler(val collector: Any, val target: Any, val queue: Any) {
    var started = false
    var task: SlotHolder? = null
}
