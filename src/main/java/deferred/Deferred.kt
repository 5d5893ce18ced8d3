/*
 * A handler is given a provider to call for the deferred value.
 */
package deferred

object DeferredValue {
    fun interface Handler {
        fun handle(provider: ValueProvider)
    }
}

fun interface ValueProvider {
    fun get(): Any
}
