/*
 * Answers the fetch query with the context's internal cache directory path.
 */
package pathprovider

import android.content.Context
import errors.ErrorLists
import hostapi.HostQuery

object PathProviderApi {
    fun wrapError(e: Throwable) = ErrorLists.fromThrowable(e)
}

class PathProviderHost(val context: Context) : HostQuery {
    override fun fetch(): Any? = context.cacheDir.path
}
