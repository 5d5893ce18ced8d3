/*
 * Turns a failed task into an error on an auth callback; a task with no exception yields code
 * "unknown".
 */
package app.dispatch

import authpigeon.AuthResultCallback
import com.google.android.gms.tasks.Task

/** Replies a failed task's exception as a coded error. */
object TaskFailures {
    @JvmStatic
    fun reply(task: Task<*>, callback: AuthResultCallback<*>) {
        callback.error(AuthExceptionMapper.toFlutterError(task.exception))
    }
}
