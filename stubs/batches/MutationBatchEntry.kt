// Stands in for the database library's batch of pending writes.
package batches

class MutationBatchEntry(val batchId: Int, val writes: Map<String, String>) {
    fun keys(): Set<String> = writes.keys
}
