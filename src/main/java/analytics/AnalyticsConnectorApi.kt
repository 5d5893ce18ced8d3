package analytics

import crash.CrashlyticsOriginListener

/** The analytics service, handed in by the host. */
interface AnalyticsConnectorApi {
    /** Returns a registration, or null when the origin is refused. */
    fun registerListener(origin: String, listener: CrashlyticsOriginListener): Any?
}
