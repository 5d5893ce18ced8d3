/*
 * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for one permission.
 */
package contentcompat

import android.content.Context

object ContextPermissions {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
