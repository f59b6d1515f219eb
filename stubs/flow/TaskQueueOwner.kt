// Stands in for the host's owner of a task queue.
package flow

class TaskQueueOwner {
    val pending = ArrayList<Any>()
    var blocker: Any? = null
}
