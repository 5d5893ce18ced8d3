/*
 * Maps one non-null value to another; the tests get bytes back.
 */
package transport

fun interface EventTransformer {
    fun apply(o: Any): Any
}
