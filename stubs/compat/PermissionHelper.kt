// Stands in for the support library's permission check.
package compat

import android.content.Context

object PermissionHelper {
    fun checkPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
