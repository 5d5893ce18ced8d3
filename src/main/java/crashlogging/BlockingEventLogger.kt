/*
 * Pairs the analytics event sender with the time unit it is given.
 */
package crashlogging

import eventbridge.AnalyticsEventSender
import java.util.concurrent.TimeUnit

class BlockingEventLogger(val sender: AnalyticsEventSender, val unit: TimeUnit)
