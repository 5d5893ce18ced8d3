/*
 * Logging helpers: debug messages are written only when the tag allows DEBUG, while warnings
 * always are.
 */
package support

import android.util.Log

object SupportUtils {
    val LOGGER = Logger("FirebaseCrashlytics")

    /**
     * Wraps one value, null included, in a one-item list.
     */
    fun wrapList(o: Any?): List<Any?> = arrayListOf(o)

    class Logger(private val tag: String) {
        fun log(msg: String) {
            if (Log.isLoggable(tag, Log.DEBUG)) {
                Log.d(tag, msg)
            }
        }

        fun warn(msg: String, t: Throwable?) {
            Log.w(tag, msg, t)
        }
    }
}
