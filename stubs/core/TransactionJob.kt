// Stands in for the database library's transaction job and its write buffer.
package core

import com.google.android.gms.tasks.TaskCompletionSource
import remote.DatastoreClient

class TransactionJob(val remote: Any, val updateFunction: Any, val queue: Any) {
    val result = TaskCompletionSource<Any?>()
}

class TransactionContext(private val datastore: DatastoreClient) {
    private val writes = LinkedHashMap<String, Any?>()

    fun set(key: String, value: Any?) {
        writes[key] = value
    }

    fun commit() = datastore.commit(writes)
}
