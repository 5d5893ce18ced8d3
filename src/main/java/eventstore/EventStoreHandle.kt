/*
 * Keeps each event id's store time from elapsedRealtime; adding an id again resets its time.
 */
package eventstore

import android.os.SystemClock

/** Stored event ids with the time each was stored; maintenance drops those older than [maxAgeMillis]. */
class EventStoreHandle(private val maxAgeMillis: Long) {
    private val storedAt = HashMap<String, Long>()

    @Synchronized
    fun add(id: String) {
        storedAt[id] = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun runMaintenance(): Int {
        val now = SystemClock.elapsedRealtime()
        val before = storedAt.size
        // Only entries strictly older than maxAgeMillis go, e.g. ages 2000 and 0 with max 1000
        // remove one.
        storedAt.values.removeIf { now - it > maxAgeMillis }
        return before - storedAt.size
    }
}
