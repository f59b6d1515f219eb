// Stands in for the media player's logger.
package logging

import android.util.Log

object Logs {
    fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
