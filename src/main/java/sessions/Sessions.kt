/*
 * Encodes a session event as JSON by the enum's name, so SESSION_START with "s1" gives
 * {"event_type":"SESSION_START","session_id":"s1"}.
 */
package sessions

import org.json.JSONObject

enum class EventType { EVENT_TYPE_UNKNOWN, SESSION_START }

class SessionEventRecord(val eventType: EventType, val sessionId: String)

object SessionEvents {
    fun interface Encoder {
        fun encode(event: SessionEventRecord): String
    }

    /** Writes an event as the JSON object {"event_type": ..., "session_id": ...}. */
    val SESSION_EVENT_ENCODER = Encoder { event ->
        JSONObject().put("event_type", event.eventType.name).put("session_id", event.sessionId).toString()
    }
}
