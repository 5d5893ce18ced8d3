/*
 * A single-method consumer, so callers can pass a lambda.
 */
package consumers

fun interface ResultConsumer<T> {
    fun accept(t: T)
}
