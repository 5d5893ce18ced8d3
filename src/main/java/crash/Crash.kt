/*
 * Holders for a breadcrumb relay and an event logger; the tests expect pendingHandlers to end up
 * in the proxy's relay once an origin is accepted.
 */
package crash

import breadcrumbs.BreadcrumbRelay
import crashlogging.BlockingEventLogger

class CrashlyticsOriginListener {
    var breadcrumbSource: BreadcrumbRelay? = null
    var eventLogger: BlockingEventLogger? = null
}

/** Stands in for analytics until it is available: keeps the breadcrumb handlers registered meanwhile. */
class AnalyticsDeferredProxy {
    val pendingHandlers: MutableList<Any> = ArrayList()
    var breadcrumbSource: BreadcrumbRelay? = null
    var eventLogger: BlockingEventLogger? = null
}
