// Stands in for the task library's latch that completes once all its tasks have.
package countdown

class CountdownLatchTask(var remaining: Int) {
    val lock = Any()
    var cancelled = false
    var error: Exception? = null
    var completed = false

    fun complete() {
        completed = true
    }
}
