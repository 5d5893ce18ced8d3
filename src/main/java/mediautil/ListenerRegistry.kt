/*
 * A single-method event callback taking any value, so lambdas fit.
 */
package mediautil

object ListenerRegistry {
    fun interface Event {
        fun invoke(o: Any?)
    }
}
