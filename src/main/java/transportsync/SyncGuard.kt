/*
 * A section of work that returns a value when executed.
 */
package transportsync

object SyncGuard {
    fun interface Section {
        fun execute(): Any?
    }
}
