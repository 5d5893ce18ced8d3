/*
 * Runs topic subscribe and unsubscribe requests in arrival order. enqueue returns a task, and
 * syncPending applies each queued operation to subscribed and then completes its task.
 */
package topics

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

/** [operation] is "S" to subscribe to [topic] or "U" to unsubscribe. */
class TopicOperation(val operation: String, val topic: String)

/** Queues topic operations and runs them in order, completing each one's task. */
class TopicSubscriber {
    val subscribed = HashSet<String>()
    private val queue = ArrayDeque<Pair<TopicOperation, TaskCompletionSource<Void>>>()

    @Synchronized
    fun enqueue(op: TopicOperation): Task<Void> {
        val source = TaskCompletionSource<Void>()
        queue.addLast(op to source)
        return source.task
    }

    fun syncPending() {
        while (true) {
            // The lock covers only taking the head, so enqueue can add while an operation is
            // applied; the loop ends once the queue is empty.
            val (op, source) = synchronized(this) { queue.removeFirstOrNull() } ?: return
            // Any other operation string changes nothing, but its task still completes.
            when (op.operation) {
                "S" -> subscribed.add(op.topic)
                "U" -> subscribed.remove(op.topic)
            }
            source.setResult(null)
        }
    }
}
