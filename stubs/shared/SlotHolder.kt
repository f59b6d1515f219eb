// Stands in for the database library's slot holder; a delayed task's holder keeps its runnable, future and queue.
package shared

class SlotHolder(var first: Any?, var second: Any?, var third: Any?) {
    // A delayed task is done once it has run: its future is cleared so it runs no more.
    fun markDone() {
        second = null
    }
}
