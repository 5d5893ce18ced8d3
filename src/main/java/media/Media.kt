/*
 * Media info and a listener that is told when it changes.
 */
package media

class MediaInfo(val title: String?)

object PlayerEvents {
    fun interface Listener {
        fun onMediaInfoChanged(info: MediaInfo)
    }
}
