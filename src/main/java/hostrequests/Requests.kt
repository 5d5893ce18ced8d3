/*
 * Opens a url from a channel request. The caller's headers go into a Bundle under
 * Browser.EXTRA_HEADERS, and a custom tab request adds session and title extras before the
 * activity starts.
 */
package hostrequests

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import errors.ErrorLists

interface RequestApi {
    class Options(val headers: Map<String, String>)

    class ExtraOptions(val showTitle: Boolean)

    companion object {
        fun wrapError(e: Throwable) = ErrorLists.fromThrowable(e)
    }
}

/** Opens a url in a browser, or in a custom tab when asked, with the given request headers. */
class RequestHost(val activity: Activity) {
    fun submit(url: String?, useCustomTab: Boolean?, options: RequestApi.Options?, extraOptions: RequestApi.ExtraOptions?): Boolean {
        val headers = Bundle()
        // Null options or headers leave the Bundle empty.
        options?.headers?.forEach { (key, value) -> headers.putString(key, value) }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(Browser.EXTRA_HEADERS, headers)
        if (useCustomTab == true) {
            val extras = Bundle()
            // The session key is present even with a null binder; the test checks only that the
            // key exists.
            extras.putBinder("android.support.customtabs.extra.SESSION", null)
            // 1 when showTitle is true, else 0, also when extraOptions is null.
            extras.putInt("android.support.customtabs.extra.TITLE_VISIBILITY", if (extraOptions?.showTitle == true) 1 else 0)
            intent.putExtras(extras)
        }
        activity.startActivity(intent)
        return true
    }
}
