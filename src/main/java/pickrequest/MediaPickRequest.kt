/*
 * A pick request; mediaType stays null until set, leaving the intent untyped.
 */
package pickrequest

import pickcontracts.SingleMediaPicker

class MediaPickRequest {
    var mediaType: SingleMediaPicker.ImagesOnly? = null
}
