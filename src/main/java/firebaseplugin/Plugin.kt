/*
 * Keeps the initialized apps' options by name and relays a completion source's outcome to a
 * channel reply.
 */
package firebaseplugin

import channel.Reply
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.ArrayList

object PluginMessages {
    class Request(val apiKey: String, val appId: String, val projectId: String)

    interface HostApi {
        class ReplyAdapter(list: ArrayList<Any?>, reply: Reply) : channel.ReplyAdapter(list, reply)
    }
}

/** Keeps the initialized apps by name. */
class PluginHost {
    private val apps = HashMap<String?, PluginMessages.Request?>()

    /** Registers [name] with [options] unless it is known already, and returns the options that it holds. */
    @Synchronized
    fun initializeApp(name: String?, options: PluginMessages.Request?): PluginMessages.Request? {
        // putIfAbsent keeps the first options for a name; a name held with null options counts as
        // absent and is replaced.
        apps.putIfAbsent(name, options)
        return apps[name]
    }

    companion object {
        @JvmStatic
        fun completeWith(source: TaskCompletionSource<Any?>, reply: channel.ReplyAdapter) {
            // Without an executor the listener runs on the main thread, so the reply waits for the
            // main looper.
            source.task.addOnCompleteListener { task ->
                if (task.isSuccessful) reply.success(task.result) else reply.error(task.exception!!)
            }
        }
    }
}
