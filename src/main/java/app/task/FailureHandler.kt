/*
 * Turns a task failure into an error report on the emitter, with kind choosing how. Kind 0 sends a
 * coded error carrying the exception details and then cancels the stream handler. Any other kind
 * sends an event map with its taskState overridden, then destroys the task.
 */
package app.task

import channel.EventEmitter
import channel.StreamListener

import com.google.android.gms.tasks.OnFailureListener

import storagebridge.TaskEventHandler
import storagebridge.TaskStateValues

import support.Diagnostics

class FailureHandler(
    val callback: StreamListener,
    val reporter: EventEmitter,
    val kind: Int,
) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        when (kind) {
            0 -> {
                val handler = callback as FirestoreStreamHandler
                val errorMap = Diagnostics.exceptionDetails(exception)
                reporter.error(
                    "firebase_firestore",
                    exception.message,
                    errorMap
                )
                handler.onCancel(null)
            }
            else -> {
                val eventHandler = callback as TaskEventHandler
                val task = eventHandler.task
                
                // A task that is already destroyed is skipped, so a failure after destruction
                // reports nothing.
                if (!task.destroyed) {
                    val errorMap = eventHandler.eventMap(null, exception)
                    // Overrides the state in the event map before sending; destroy follows
                    // so no later event can replace it.
                    errorMap["taskState"] = TaskStateValues.stateValue
                    reporter.success(errorMap)
                    task.destroy()
                }
            }
        }
    }
}
