/*
 * Holds the shared preferences that the setDouble channel writes to.
 */
package sharedprefs

import android.content.SharedPreferences
import errors.ErrorLists

object PrefsApi {
    fun wrapError(e: Throwable) = ErrorLists.fromThrowable(e)
}

class PrefsHost(val preferences: SharedPreferences)
