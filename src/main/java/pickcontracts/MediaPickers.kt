/*
 * Builds photo picker intents: the single picker sets the request's mime type, and the multi
 * picker adds its item limit.
 */
package pickcontracts

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import pickrequest.MediaPickRequest

/** Builds the photo picker's intent for one item of the request's media type. */
open class SingleMediaPicker {
    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    class ImagesOnly private constructor() {
        val mimeType = "image/*"

        companion object {
            @JvmField
            val INSTANCE = ImagesOnly()
        }
    }

    /**
     * A request without mediaType gives an intent with no type set.
     */
    open fun createIntent(context: Context, request: MediaPickRequest): Intent =
        Intent(MediaStore.ACTION_PICK_IMAGES).setType(request.mediaType?.mimeType)
}

class MultiMediaPicker(private val limit: Int) : SingleMediaPicker() {
    override fun createIntent(context: Context, request: MediaPickRequest): Intent =
        super.createIntent(context, request).putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, limit)
}
