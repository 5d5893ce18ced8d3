/*
 * Routes engine messages by channel name to handlers that answer through a Reply; ReplyAdapter
 * shapes each answer as a list.
 */
package channel

import errors.ErrorLists
import java.util.ArrayList

/** The named channels over which the Dart engine sends messages; the engine looks up [handlers] by name. */
object MessageChannel {
    /**
     * One global map: registering a name again replaces its handler.
     */
    val handlers = HashMap<String, Handler>()

    fun interface Handler {
        fun onMessage(o: Any?, reply: Reply)
    }

    /** A handler the engine may run on a background queue. */
    interface TaskHandler : Handler
}

fun interface Reply {
    fun reply(o: Any?)
}

/** Replies a result as the list [result, ...] or an error as its error list. */
open class ReplyAdapter(private val list: ArrayList<Any?>, private val reply: Reply) {
    fun success(result: Any?) {
        // The result goes in front of whatever the list holds, e.g. an empty list with true
        // becomes [true].
        list.add(0, result)
        reply.reply(list)
    }

    fun error(e: Throwable) {
        reply.reply(ErrorLists.fromThrowable(e))
    }
}
