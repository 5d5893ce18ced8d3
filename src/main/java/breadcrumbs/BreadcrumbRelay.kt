/*
 * Collects breadcrumb handlers in order; size only presizes the list.
 */
package breadcrumbs

class BreadcrumbRelay(size: Int) {
    val handlers = ArrayList<Any>(size)

    fun register(handler: Any) {
        handlers.add(handler)
    }
}
