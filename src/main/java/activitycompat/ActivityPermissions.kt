/*
 * Asks the activity for runtime permissions; the answer arrives in onRequestPermissionsResult with
 * the same code.
 */
package activitycompat

import android.app.Activity

object ActivityPermissions {
    fun requestPermissions(activity: Activity, permissions: Array<String>, code: Int) {
        activity.requestPermissions(permissions, code)
    }
}
