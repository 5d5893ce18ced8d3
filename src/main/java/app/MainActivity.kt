/*
 * Sets up the app's one activity. On creation it builds the image picker's delegate, then binds
 * each channel name to a CallbackDispatcher that wraps a host object and a number. It puts these
 * into the shared MessageChannel.handlers map, where the engine looks them up. Activity results
 * and permission answers go on to the picker's delegate, which finishes the pick in progress.
 */
package app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.dispatch.CallbackDispatcher
import channel.MessageChannel
import firebaseplugin.PluginHost
import hostrequests.RequestHost
import imagepicker.PickerDelegate
import imagepicker.PickerPlugin
import pathprovider.PathProviderHost
import sharedprefs.PrefsHost
import webview.CookieHost
import webview.HttpAuthHost
import webview.InstanceManager
import webview.WebClientHost

/** The start: joins each channel the Dart engine sends on to a dispatcher and its host. */
class MainActivity : Activity() {
    /**
     * All three WebView hosts share this one manager, so an object added under an identifier is
     * found by every WebView channel; the tests add objects here before sending that identifier.
     */
    val instanceManager = InstanceManager()
    val picker = PickerPlugin()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        picker.delegate = PickerDelegate(this, PickerDelegate.ActivityPermissionManager(this))
        // putAll replaces entries by name, so the latest activity's handlers serve each channel.
        MessageChannel.handlers.putAll(
            mapOf(
                "hostapi.fetch" to CallbackDispatcher(PathProviderHost(this), 11),
                "auth.resumeSession" to CallbackDispatcher(this, 12),
                "auth.enrollFactor" to CallbackDispatcher(this, 13),
                "firebase.initializeApp" to CallbackDispatcher(PluginHost(), 14),
                "imagepicker.pickImages" to CallbackDispatcher(picker, 15),
                "pathprovider.getExternalCachePaths" to CallbackDispatcher(PathProviderHost(this), 16),
                "sharedprefs.setDouble" to CallbackDispatcher(PrefsHost(getSharedPreferences("app", MODE_PRIVATE)), 17),
                "hostrequests.submit" to CallbackDispatcher(RequestHost(this), 18),
                "webview.removeAllCookies" to CallbackDispatcher(CookieHost(instanceManager), 20),
                "webview.useHttpAuthUsernamePassword" to CallbackDispatcher(HttpAuthHost(instanceManager), 22),
                "webview.setClientFlag" to CallbackDispatcher(WebClientHost(instanceManager), 23),
            )
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Null once the delegate is cleared; the delegate itself ignores request codes that are
        // not its own.
        picker.delegate?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        picker.delegate?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
