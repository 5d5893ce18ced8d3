package android.support.v4.media.session

import app.dispatch.AuthExceptionMapper
import authpigeon.AuthResultCallback
import com.google.android.gms.tasks.Task

/** Replies a failed task's exception as a coded error. */
object a_2 {
    @JvmStatic
    fun A(task: Task<*>, callback: AuthResultCallback<*>) {
        callback.error(AuthExceptionMapper.toFlutterError(task.exception))
    }
}
