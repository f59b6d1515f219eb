// Stands in for the database library's logger and error details.
package support

import android.util.Log

object Diagnostics {
    // Level 0 is verbose, 1 debug, and so on up Android's log priorities.
    fun log(level: Int, tag: String, format: String, args: Array<Any?>) {
        Log.println(Log.VERBOSE + level, tag, String.format(format, *args))
    }

    fun exceptionDetails(exception: Exception): MutableMap<String, Any?> =
        hashMapOf("code" to "unknown", "message" to exception.message)
}
