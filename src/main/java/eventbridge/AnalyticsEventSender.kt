/*
 * Holds the analytics connector; the tests compare it by identity.
 */
package eventbridge

import analytics.AnalyticsConnectorApi

class AnalyticsEventSender(val connector: AnalyticsConnectorApi)
