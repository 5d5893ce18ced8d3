/*
 * A single-method query returning any value, so a lambda can implement it.
 */
package hostapi

fun interface HostQuery {
    fun fetch(): Any?
}
