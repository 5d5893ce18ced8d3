/*
 * Runs an app initialization as a Runnable and settles the completion source with its options or
 * its exception.
 */
package worker

import com.google.android.gms.tasks.TaskCompletionSource
import firebaseplugin.PluginHost
import firebaseplugin.PluginMessages

object WorkQueue {
    fun interface Callback {
        fun onResult(o: Any?)
    }
}

class TaskRunnable(
    private val host: PluginHost,
    private val request: PluginMessages.Request?,
    private val name: String?,
    private val source: TaskCompletionSource<Any?>,
    private val kind: Int,
) : Runnable {
    override fun run() {
        try {
            // A completion source can be settled only once, so each runnable must run only once.
            source.setResult(host.initializeApp(name, request))
        } catch (e: Exception) {
            source.setException(e)
        }
    }
}
