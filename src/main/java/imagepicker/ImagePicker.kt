/*
 * Runs one image pick at a time. beginRequest takes the single pending slot, and the camera path
 * captures into a fresh MediaStore entry. Activity results and permission answers return through
 * the delegate's two callbacks, and finish hands out the pending reply once and clears the slot,
 * so a late result finds nothing to answer.
 */
package imagepicker

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import channel.Reply
import channel.ReplyAdapter
import java.util.ArrayList

object ImagePickerApi {
    enum class SourceType { CAMERA, GALLERY }

    enum class SourceCamera { REAR, FRONT }

    class SourceSpec(val type: SourceType, val camera: SourceCamera?)

    class ImageOptions

    class GeneralOptions(val allowMultiple: Boolean, val usePhotoPicker: Boolean, val limit: Long?)

    class PickerError(val code: String, message: String?) : RuntimeException(message)
}

class ResultReplyAdapter(list: ArrayList<Any?>, reply: Reply) : ReplyAdapter(list, reply)

class PickerPlugin {
    var delegate: PickerDelegate? = null

    fun activeDelegate(): PickerDelegate? = delegate
}

object PickerUtils {
    /**
     * Without a caller limit the platform's photo picker maximum is used; a limit of 3 gives 3.
     */
    fun limitOf(generalOptions: ImagePickerApi.GeneralOptions): Int =
        generalOptions.limit?.toInt() ?: MediaStore.getPickImagesMaxLimit()

    fun declaresCameraPermission(activity: Activity): Boolean {
        val info = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
        // False when the manifest requests no permissions at all, since requestedPermissions is
        // then null.
        return info.requestedPermissions?.contains(Manifest.permission.CAMERA) == true
    }
}

/** Holds the one pick in progress and finishes it from the activity's results. */
class PickerDelegate(val activity: Activity, val permissionManager: ActivityPermissionManager?) {
    class ActivityPermissionManager(val activity: Activity)

    /**
     * The value 2 makes capture ask for facing 1, which the front-camera test expects.
     */
    var cameraDevice = 1
    private var pending: ResultReplyAdapter? = null
    private var outputUri: Uri? = null

    fun beginRequest(imageOptions: ImagePickerApi.ImageOptions?, videoOptions: Any?, result: ResultReplyAdapter): Boolean {
        // A second pick while one is pending is refused, leaving the first reply in place.
        if (pending != null) {
            return false
        }
        pending = result
        return true
    }

    fun startCameraCapture() {
        // A content uri: a file:// uri in EXTRA_OUTPUT crashes on devices since SDK 24.
        outputUri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        if (cameraDevice == 2) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
        }
        // 2343 is the code onActivityResult treats as a capture whose image is at outputUri.
        activity.startActivityForResult(intent, 2343)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the picker's own codes are handled; the tests show 2342 for a gallery pick and 2346
        // for the photo picker.
        if (requestCode != 2342 && requestCode != 2343 && requestCode != 2346) {
            return
        }
        val uris = ArrayList<String>()
        // Any other result code, such as a cancel, replies an empty list.
        if (resultCode == Activity.RESULT_OK) {
            val clipData = data?.clipData
            if (requestCode == 2343) {
                // For a capture, data is not read; the image is at outputUri.
                uris.add(outputUri.toString())
            } else if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    uris.add(clipData.getItemAt(i).uri.toString())
                }
            } else if (data?.data != null) {
                uris.add(data.data.toString())
            }
        }
        // Replies [uris]; nothing is sent when no pick is pending.
        finish()?.success(uris)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != 2345) {
            return
        }
        // An empty grantResults, as when the request is cancelled, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            // The pending reply stays set until the capture's result arrives.
            startCameraCapture()
        } else {
            finish()?.error(ImagePickerApi.PickerError("camera_access_denied", "The user did not allow camera access."))
        }
    }

    private fun finish(): ResultReplyAdapter? {
        // Reading and clearing together make each pending reply answer at most once.
        val result = pending
        pending = null
        return result
    }

    companion object {
        @JvmStatic
        fun reportAlreadyActive(result: ResultReplyAdapter) {
            result.error(ImagePickerApi.PickerError("already_active", "Image picker is already active"))
        }
    }
}
