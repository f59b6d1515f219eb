// Stands in for the storage plug-in's task event stream.
package storagebridge

import channel.StreamListener
import support.Diagnostics

object TaskStateValues {
    const val stateValue = 4
}

class StorageTask {
    var destroyed = false

    fun destroy() {
        destroyed = true
    }
}

class TaskEventHandler(val task: StorageTask) : StreamListener {
    fun eventMap(snapshot: Any?, error: Exception?): MutableMap<String, Any?> =
        hashMapOf("snapshot" to snapshot, "error" to error?.let(Diagnostics::exceptionDetails))

    override fun onCancel(arguments: Any?) = task.destroy()
}
