/*
 * Tests CallbackDispatcher's other entry points, each used as its caller would use it: task
 * listener, continuation, consumer, transformer, deferred-value handler, listener event and
 * guarded section. Callbacks record into got, and the main looper is idled so task listeners run
 * before the assertions.
 */
package app

import analytics.AnalyticsConnectorApi
import android.os.Looper
import app.dispatch.CallbackDispatcher
import app.dispatch.MultiFactorRegistry
import auth.SignInResult
import authimpl.AuthRecord
import authpigeon.AuthResultCallback
import authpigeon.PigeonRef
import authpigeon.VoidResultCallback
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.ironsource.md
import com.ironsource.sdk.controller.v_2
import consumers.ResultConsumer
import crash.AnalyticsDeferredProxy
import crash.CrashlyticsOriginListener
import eventstore.EventStoreHandle
import failures.FirebaseFailure
import installs.AuthTokenResult
import media.MediaInfo
import media.PlayerEvents
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sessions.EventType
import sessions.SessionEventRecord
import topics.TopicSubscriber
import java.time.Duration
import java.util.concurrent.Callable

/** The dispatcher's other callbacks, called as their hosts call them. */
@RunWith(RobolectricTestRunner::class)
class CallbackTest {
    private val got = ArrayList<Any?>()

    /**
     * Implements both callback kinds, so one object serves every dispatcher; a void success
     * records "done".
     */
    private val recorder = object : AuthResultCallback<Any?>, VoidResultCallback {
        override fun success(result: Any?) { got.add(result) }
        override fun success() { got.add("done") }
        override fun error(e: Throwable) { got.add(e) }
    }

    /**
     * Task listeners are posted to the main looper, so nothing is recorded until it is idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun complete(task: Task<Any?>, kind: Int): Any? {
        got.clear()
        task.addOnCompleteListener(CallbackDispatcher(recorder, kind))
        idle()
        // single also checks that exactly one callback fired.
        return got.single()
    }

    @Test
    fun onCompleteMapsEachKindsResult() {
        val user = AuthRecord(FirebaseAuth.getInstance("complete"), "u3")
        // Kind 0 maps a sign-in result to the user's uid list, and kind 1 passes the result
        // through.
        assertEquals(listOf("u3"), complete(Tasks.forResult(SignInResult(user)), 0))
        assertEquals("token", complete(Tasks.forResult("token"), 1))
        // Kind 3 stores the user under a fresh id and replies a reference carrying that id.
        val ref = complete(Tasks.forResult(user), 3) as PigeonRef
        assertSame(user, MultiFactorRegistry.sessions[ref.id])
        assertEquals("done", complete(Tasks.forResult(null), 4))
    }

    @Test
    fun failedTasksGiveCodedErrors() {
        val failure = FirebaseFailure("user-disabled", "disabled", null)
        // A FirebaseFailure reaches the callback unchanged for every kind.
        for (kind in listOf(0, 1, 3, 4)) {
            assertSame(failure, complete(Tasks.forException(failure), kind))
        }
        // Any other exception is wrapped with code "unknown" and its own message.
        val mapped = complete(Tasks.forException(IllegalStateException("boom")), 4) as FirebaseFailure
        assertEquals("unknown", mapped.code)
        assertEquals("boom", mapped.message)
    }

    @Test
    fun onSuccessHandsTheResultToTheFunction() {
        // The success listener calls the held function with the task's result.
        Tasks.forResult<Any?>("r").addOnSuccessListener(CallbackDispatcher({ x: Any? -> got.add(x) }, 0))
        idle()
        assertEquals(listOf("r"), got)
    }

    @Test
    fun thenSubscribesToTheTopicThroughTheQueue() {
        val subscriber = TopicSubscriber()
        // The dispatcher holds the topic and gets the subscriber as the task's result; the
        // returned task succeeds once the subscription is applied.
        val task = Tasks.forResult<Any?>(subscriber).onSuccessTask(CallbackDispatcher("news", 0))
        idle()
        assertTrue(task.isSuccessful)
        assertEquals(setOf("news"), subscriber.subscribed)
    }

    @Test
    fun thenChainsTheCallableOrReadsTheHeldToken() {
        val next = Tasks.forResult("next")
        // With a held Callable, then returns the Callable's task unchanged; with a held task, it
        // returns that task's result.
        assertSame(next, CallbackDispatcher(Callable { next }, 6).then(Tasks.forResult(null)))
        val token = AuthTokenResult("t")
        assertSame(token, CallbackDispatcher(Tasks.forResult(token), 0).then(Tasks.forResult(null)))
    }

    @Test
    fun onResultGivesTheConsumerNull() {
        // For both kinds the consumer gets null, whatever result is passed in.
        for (kind in listOf(21, 0)) {
            CallbackDispatcher(ResultConsumer<Any?> { got.add(it) }, kind).onResult("ignored")
        }
        assertEquals(listOf(null, null), got)
    }

    @Test
    fun applyEncodesTheEventAsUtf8Json() {
        // The bytes must decode as UTF-8 JSON holding the event's type name and session id.
        val bytes = CallbackDispatcher(Unit, 0).apply(SessionEventRecord(EventType.SESSION_START, "s1")) as ByteArray
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        assertEquals("SESSION_START", json.getString("event_type"))
        assertEquals("s1", json.getString("session_id"))
    }

    @Test
    fun handleInstallsTheRelayForTheFirstAcceptedOrigin() {
        // Each case lists the accepted origins and whether a relay is installed, e.g. only "crash"
        // accepted still installs after "clx" is refused.
        for ((accepted, installed) in listOf(listOf("clx") to true, listOf("crash") to true, listOf<String>() to false)) {
            val proxy = AnalyticsDeferredProxy()
            proxy.pendingHandlers.add("handler")
            val tried = ArrayList<String>()
            val connector = object : AnalyticsConnectorApi {
                override fun registerListener(origin: String, listener: CrashlyticsOriginListener): Any? {
                    tried.add(origin)
                    return if (origin in accepted) listener else null
                }
            }
            CallbackDispatcher(proxy, 0).handle { connector }
            // "crash" is tried only after "clx" is refused.
            assertEquals(if ("clx" in accepted) listOf("clx") else listOf("clx", "crash"), tried)
            // An installed relay carries the pending handlers; with no origin accepted the proxy
            // has no relay.
            assertEquals(if (installed) listOf("handler") else null, proxy.breadcrumbSource?.handlers)
            // The installed logger's sender wraps the same connector the provider returned.
            assertEquals(installed, proxy.eventLogger?.sender?.connector === connector)
        }
    }

    @Test
    fun invokeHandsTheMediaInfoToTheListener() {
        val info = MediaInfo("title")
        // The dispatcher holding the info calls the listener with it.
        CallbackDispatcher(info, 1).invoke(PlayerEvents.Listener { got.add(it) })
        assertEquals(listOf(info), got)
    }

    @Test
    fun aReachesTheController() {
        val controller = v_2()
        val event = md()
        CallbackDispatcher(controller, 0).a(event)
        assertEquals(listOf(event), controller.events)
    }

    @Test
    fun executeDropsEventsOlderThanTheAge() {
        val store = EventStoreHandle(1000)
        store.add("old")
        // Advancing the main looper's clock also advances elapsedRealtime in the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        store.add("new")
        // "old" is 2000 ms old, past the 1000 ms limit, so one entry goes; the second run removes
        // nothing.
        assertEquals(1, CallbackDispatcher(store, 0).execute())
        assertEquals(0, CallbackDispatcher(store, 0).execute())
    }
}
