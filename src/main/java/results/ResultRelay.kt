/*
 * A single-method callback for one result of any type.
 */
package results

object ResultRelay {
    fun interface Callback {
        fun onResult(o: Any?)
    }
}
