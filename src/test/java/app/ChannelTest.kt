/*
 * Drives each of MainActivity's channels through MessageChannel.handlers with argument lists like
 * the engine's, collecting every reply. Success replies look like [result], and errors look like
 * [code, message, details]. Image picks finish when results or permission answers are fed back
 * into the activity, and task-based channels need the main looper idled before they reply.
 */
package app

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Browser
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import app.dispatch.MultiFactorRegistry
import auth.FactorAssertion
import authimpl.AuthRecord
import authpigeon.PigeonApp
import channel.MessageChannel
import com.google.firebase.auth.FirebaseAuth
import firebaseplugin.PluginMessages
import hostrequests.RequestApi
import imagepicker.ImagePickerApi.GeneralOptions
import imagepicker.ImagePickerApi.ImageOptions
import imagepicker.ImagePickerApi.SourceCamera
import imagepicker.ImagePickerApi.SourceSpec
import imagepicker.ImagePickerApi.SourceType
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import webview.WebClientHost

/** The channel jobs, sent as the Dart engine sends them to the handlers that MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    /**
     * setup runs onCreate, which registers the handlers these tests send to.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val replies = ArrayList<List<*>>()

    private fun send(channel: String, vararg args: Any?) {
        // Fails with a NullPointerException when no handler is registered under the name.
        MessageChannel.handlers[channel]!!.onMessage(arrayListOf(*args)) { replies.add(it as List<*>) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * For an error reply this is its code; for a success it is the result.
     */
    private fun code() = replies.last()[0]

    /**
     * Defaults to a single pick without the photo picker or a limit.
     */
    private fun pick(spec: SourceSpec, options: GeneralOptions = GeneralOptions(false, false, null)) =
        send("imagepicker.pickImages", spec, ImageOptions(), options)

    /**
     * Takes the next activity started for a result, feeds it the given result and returns its
     * intent for checks.
     */
    private fun answer(resultCode: Int, data: Intent?): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    @Test
    fun fetchRepliesTheCachePath() {
        send("hostapi.fetch")
        // The reply is a one-item list holding the internal cache path.
        assertEquals(listOf(activity.cacheDir.path), replies.single())
    }

    @Test
    fun externalCachePathsListTheVolumes() {
        send("pathprovider.getExternalCachePaths")
        // One result: the list of every external cache directory's absolute path.
        assertEquals(listOf(activity.externalCacheDirs.map { it.absolutePath }), replies.single())
    }

    @Test
    fun resumeSessionSignsInTheStoredSession() {
        val auth = FirebaseAuth.getInstance("resume")
        val user = AuthRecord(auth, "u1")
        MultiFactorRegistry.sessions["s1"] = user
        // The reply comes only after the sign-in task completes, hence the idle.
        send("auth.resumeSession", "s1")
        idle()
        assertEquals(listOf(listOf("u1")), replies.single())
        // Signing in the stored session makes it the auth instance's current user.
        assertSame(user, auth.currentUser)
        // An unknown id throws on the caller's thread instead of replying an error.
        assertThrows(NullPointerException::class.java) { send("auth.resumeSession", "unknown") }
    }

    @Test
    fun enrollFactorRecordsTheAssertionForTheSignedInUser() {
        val app = PigeonApp("enroll")
        // With no signed-in user the reply is the "no-current-user" error.
        send("auth.enrollFactor", app, "a1", "Phone")
        assertEquals("no-current-user", code())
        val user = AuthRecord(FirebaseAuth.getInstance("enroll"), "u2")
        // getInstance with the same name gives the same instance, so enrollFactor sees this user.
        FirebaseAuth.getInstance("enroll").currentUser = user
        val assertion = FactorAssertion("phone")
        MultiFactorRegistry.assertions["a1"] = assertion
        send("auth.enrollFactor", app, "a1", "Phone")
        idle()
        // Success with a null result replies [null].
        assertEquals(listOf(null), replies.last())
        assertEquals(listOf(assertion to "Phone"), user.multiFactor.enrolled)
        // An unregistered assertion id reaches enroll as null and fails.
        send("auth.enrollFactor", app, "unknown", "Key")
        idle()
        assertEquals("invalid-multi-factor-assertion", code())
    }

    @Test
    fun initializeAppRepliesLaterAndKeepsTheFirstOptions() {
        val first = PluginMessages.Request("k1", "app1", "p1")
        // The second options use the same name, so the reply must still carry the first options.
        for (options in listOf(first, PluginMessages.Request("k2", "app2", "p2"))) {
            val count = replies.size
            send("firebase.initializeApp", "named", options)
            // No reply arrives during send itself.
            assertEquals(count, replies.size)
            // Polls for up to 5 seconds, 500 rounds of 10 ms, idling the main looper that delivers
            // the reply.
            for (i in 0 until 500) {
                idle()
                if (replies.size > count) break
                Thread.sleep(10)
            }
            assertSame(first, replies.last()[0])
        }
    }

    @Test
    fun galleryPickRepliesThePickedUri() {
        pick(SourceSpec(SourceType.GALLERY, null))
        val started = shadowOf(activity).peekNextStartedActivityForResult()
        // A single gallery pick starts with code 2342 and ACTION_GET_CONTENT.
        assertEquals(2342, started.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://m/1"))).action)
        assertEquals(listOf(listOf("content://m/1")), replies.single())
    }

    @Test
    fun multiplePickUsesThePhotoPickerWithItsLimit() {
        pick(SourceSpec(SourceType.GALLERY, null), GeneralOptions(true, true, 3))
        // Multiple selection with the photo picker uses code 2346.
        assertEquals(2346, shadowOf(activity).peekNextStartedActivityForResult().requestCode)
        val clip = ClipData.newRawUri("", Uri.parse("content://m/1"))
        clip.addItem(ClipData.Item(Uri.parse("content://m/2")))
        val intent = answer(Activity.RESULT_OK, Intent().also { it.clipData = clip })
        assertEquals(MediaStore.ACTION_PICK_IMAGES, intent.action)
        assertEquals("image/*", intent.type)
        // The options' limit of 3 reaches the intent as its maximum.
        assertEquals(3, intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        // Both clip items are replied in order.
        assertEquals(listOf(listOf("content://m/1", "content://m/2")), replies.single())
    }

    @Test
    fun cameraCaptureRepliesTheOutputUri() {
        pick(SourceSpec(SourceType.CAMERA, SourceCamera.FRONT))
        // Without the camera permission in the manifest, capture starts at once with code 2343.
        assertEquals(2343, shadowOf(activity).peekNextStartedActivityForResult().requestCode)
        val intent = answer(Activity.RESULT_OK, null)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        // The front camera sets facing 1 on the capture intent.
        assertEquals(1, intent.getIntExtra("android.intent.extras.CAMERA_FACING", 0))
        val output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The output is a content uri, and that same uri is the reply.
        assertEquals("content", output.scheme)
        assertEquals(listOf(listOf(output.toString())), replies.single())
    }

    @Test
    fun pickerErrors() {
        val gallery = SourceSpec(SourceType.GALLERY, null)
        pick(gallery)
        // A second pick while the first waits is refused with "already_active".
        pick(gallery)
        assertEquals("already_active", code())
        answer(Activity.RESULT_CANCELED, null)
        // Cancelling the first pick replies an empty list and frees the slot.
        assertEquals(listOf(emptyList<String>()), replies.last())

        // Declaring CAMERA in the manifest makes a camera pick ask for permission first.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).requestedPermissions = arrayOf(CAMERA)
        pick(SourceSpec(SourceType.CAMERA, null))
        // The permission request shows up as a started activity with code 2345.
        assertEquals(2345, shadowOf(activity).nextStartedActivityForResult.requestCode)
        // No capture starts before the answer.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        activity.onRequestPermissionsResult(2345, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denial ends the pick with "camera_access_denied".
        assertEquals("camera_access_denied", code())
        pick(SourceSpec(SourceType.CAMERA, null))
        // Discards the new permission request so that the next check sees only the capture.
        shadowOf(activity).nextStartedActivityForResult
        activity.onRequestPermissionsResult(2345, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // A grant starts the capture with code 2343.
        assertEquals(2343, shadowOf(activity).nextStartedActivityForResult.requestCode)

        activity.picker.delegate = null
        pick(gallery)
        // Without a delegate the pick fails with "no_activity".
        assertEquals("no_activity", code())
    }

    @Test
    fun setDoubleStoresThePrefixedNumber() {
        send("sharedprefs.setDouble", "volume", 1.5)
        // A successful write replies [true].
        assertEquals(listOf(true), replies.single())
        val stored = activity.getSharedPreferences("app", Activity.MODE_PRIVATE).getString("volume", null)
        // The value is stored as a string: a fixed prefix followed by "1.5".
        assertEquals("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu1.5", stored)
        send("sharedprefs.setDouble", "volume", null)
        // A null value fails with a NullPointerException error reply.
        assertEquals("NullPointerException", code())
    }

    @Test
    fun submitStartsTheViewIntentWithHeadersAndCustomTabExtras() {
        // Asks for a custom tab with a title and one header.
        send("hostrequests.submit", "https://example.com/a", true, RequestApi.Options(mapOf("X-Key" to "v")), RequestApi.ExtraOptions(true))
        assertEquals(listOf(true), replies.single())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/a", intent.dataString)
        // The headers travel as a Bundle under Browser.EXTRA_HEADERS.
        assertEquals("v", intent.getBundleExtra(Browser.EXTRA_HEADERS)!!.getString("X-Key"))
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"))
        // showTitle true gives title visibility 1.
        assertEquals(1, intent.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0))
    }

    @Test
    fun removeAllCookiesClearsTheCookies() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://example.com", "id=1")
        // The cookie manager is registered under identifier 5, which the message then names.
        activity.instanceManager.addInstance(cookies, 5)
        send("webview.removeAllCookies", 5)
        idle()
        assertEquals(listOf(true), replies.single())
        // After the callback replies true, the cookie is gone.
        assertNull(cookies.getCookie("https://example.com"))
    }

    @Test
    fun useHttpAuthUsernamePasswordRepliesTheHandlersAnswer() {
        // The channel replies whatever the registered handler's method returns.
        activity.instanceManager.addInstance(object : HttpAuthHandler() {
            override fun useHttpAuthUsernamePassword() = true
        }, 6)
        send("webview.useHttpAuthUsernamePassword", 6)
        assertEquals(listOf(true), replies.single())
    }

    @Test
    fun setClientFlagDecidesUrlOverriding() {
        val entry = WebClientHost.ClientEntry()
        activity.instanceManager.addInstance(entry, 7)
        send("webview.setClientFlag", 7, true)
        assertEquals(listOf(null), replies.single())
        // Setting the flag to true makes the client override url loading.
        assertTrue(entry.shouldOverrideUrlLoading(null, null as WebResourceRequest?))
    }

    @Test
    fun unknownWebViewIdentifiers() {
        // Cookie removal with an unknown id throws on the caller's thread, while the other two
        // channels reply the error instead.
        assertThrows(NullPointerException::class.java) { send("webview.removeAllCookies", 99) }
        send("webview.useHttpAuthUsernamePassword", 99)
        assertEquals("NullPointerException", code())
        send("webview.setClientFlag", 99, true)
        assertEquals("NullPointerException", code())
    }
}
