/*
 * Drives MainActivity under Robolectric and calls its channel handlers directly, the way the
 * engine would: it stores a double preference, asks for cache paths, then picks an image and hands
 * back a fake result.
 */
package app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import channel.MessageChannel
import imagepicker.ImagePickerApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app and plays the Dart engine's part: sends a few channel messages and prints each reply. */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Throws NullPointerException if no handler is registered under the channel. Arguments arrive
     * as one ArrayList, and each reply is printed next to its channel.
     */
    private fun send(channel: String, vararg args: Any?) {
        MessageChannel.handlers[channel]!!.onMessage(arrayListOf(*args), { println("$channel -> $it") })
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        send("sharedprefs.setDouble", "volume", 0.75)
        println("stored: " + activity.getSharedPreferences("app", Activity.MODE_PRIVATE).all)
        send("pathprovider.getExternalCachePaths")
        val gallery = ImagePickerApi.SourceSpec(ImagePickerApi.SourceType.GALLERY, null)
        send("imagepicker.pickImages", gallery, ImagePickerApi.ImageOptions(), ImagePickerApi.GeneralOptions(false, false, null))
        // This is the intent the image pick launched for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        println("picker started: ${request.intent.action}, request code ${request.requestCode}")
        // The fake content URI comes back through onActivityResult under the request code captured
        // above.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/picked/7")))
    }
}
