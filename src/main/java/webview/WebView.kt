/*
 * Holds the WebView channel hosts, which reach platform objects through InstanceManager
 * identifiers. Also holds a client whose flag decides url overriding and a cookie callback that
 * replies its result.
 */
package webview

import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import channel.Reply
import channel.ReplyAdapter
import errors.ErrorLists
import java.util.ArrayList

object WebViewApi {
    fun wrapError(e: Throwable) = ErrorLists.fromThrowable(e)
}

/** The platform objects that the Dart side refers to by identifier. */
class InstanceManager {
    private val instances = HashMap<Long, Any>()

    fun addInstance(instance: Any, identifier: Long) {
        // Reusing an identifier replaces the object stored under it.
        instances[identifier] = instance
    }

    /**
     * Null for an unknown or null identifier.
     */
    fun getInstance(identifier: Long?): Any? = instances[identifier]
}

class CookieHost(val instanceManager: InstanceManager)

class HttpAuthHost(val instanceManager: InstanceManager)

class WebClientHost(val instanceManager: InstanceManager) {
    class ClientEntry : WebViewClient() {
        var flag: Boolean? = null

        /**
         * Only true keeps the WebView from loading the url itself; null or false lets it load.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = flag == true
    }
}

class CookieReplyAdapter(list: ArrayList<Any?>, reply: Reply) : ReplyAdapter(list, reply)

class CookieRemovalCallback(private val reply: CookieReplyAdapter) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean) {
        // Replies the removal result as [value].
        reply.success(value)
    }
}
