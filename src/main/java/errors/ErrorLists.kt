/*
 * Builds the three-item error list [code, message, details] that channels reply on failure.
 */
package errors

import android.util.Log
import failures.FirebaseFailure
import imagepicker.ImagePickerApi
import java.util.ArrayList

object ErrorLists {
    /**
     * Other throwables use their simple class name as code, e.g. "NullPointerException", with
     * cause and stack trace as details.
     */
    fun fromThrowable(e: Throwable): ArrayList<Any?> = when (e) {
        is FirebaseFailure -> arrayListOf(e.code, e.message, e.details)
        is ImagePickerApi.PickerError -> arrayListOf(e.code, e.message, null)
        else -> arrayListOf(e.javaClass.simpleName, e.toString(), "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e))
    }
}
