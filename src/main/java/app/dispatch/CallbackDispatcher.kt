/*
 * Routes many unrelated callbacks through one class: each instance pairs a target object with an
 * integer kind, and every interface method casts target to the type that kind expects before doing
 * that variant's work. The message-channel handler reads its arguments by position from an
 * ArrayList, calls a host object or a Firebase Auth or Tasks API, and replies with a list holding
 * either one result at index 0 or an error list built from the caught Throwable. Task-based
 * variants chain back into this class: message kinds 12 and 13 attach new dispatchers of kind 2
 * and 1 as completion listeners, so onComplete later reports the outcome through the reply
 * adapter. Multi-factor sessions pass between calls through a shared registry keyed by random UUID
 * strings, filled by onComplete kind 3 and read by onMessage kind 12. A wrong target type for a
 * kind surfaces as a ClassCastException at the cast.
 */
package app.dispatch

import activitycompat.ActivityPermissions
import analytics.AnalyticsConnectorApi
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import auth.AuthHandle
import auth.FactorAssertion
import auth.MultiFactorHandle
import auth.SessionContinuation
import auth.SignInResult
import authimpl.AuthRecord
import authpigeon.AuthResultCallback
import authpigeon.PigeonApp
import authpigeon.PigeonRef
import authpigeon.VoidResultCallback
import breadcrumbs.BreadcrumbRelay
import channel.MessageChannel
import channel.Reply
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth
import com.ironsource.b9_2
import com.ironsource.md
import com.ironsource.sdk.controller.v_2
import consumers.ResultConsumer
import contentcompat.ContextPermissions
import crash.AnalyticsDeferredProxy
import crash.CrashlyticsOriginListener
import crashlogging.BlockingEventLogger
import deferred.DeferredValue
import deferred.ValueProvider
import errors.ErrorLists
import eventbridge.AnalyticsEventSender
import eventstore.EventStoreHandle
import failures.FirebaseFailure
import firebaseplugin.PluginHost
import firebaseplugin.PluginMessages
import hostapi.HostQuery
import hostrequests.RequestApi
import hostrequests.RequestHost
import imagepicker.ImagePickerApi
import imagepicker.PickerDelegate
import imagepicker.PickerPlugin
import imagepicker.PickerUtils
import imagepicker.ResultReplyAdapter
import installs.AuthTokenResult
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import media.MediaInfo
import media.PlayerEvents
import mediautil.ListenerRegistry
import pathprovider.PathProviderApi
import pathprovider.PathProviderHost
import pickcontracts.MultiMediaPicker
import pickcontracts.SingleMediaPicker
import pickrequest.MediaPickRequest
import results.ResultRelay
import sessions.SessionEventRecord
import sessions.SessionEvents
import sharedprefs.PrefsApi
import sharedprefs.PrefsHost
import support.SupportUtils
import topics.TopicOperation
import topics.TopicSubscriber
import transport.EventTransformer
import transportsync.SyncGuard
import webview.CookieHost
import webview.CookieRemovalCallback
import webview.CookieReplyAdapter
import webview.HttpAuthHost
import webview.WebClientHost
import webview.WebViewApi
import worker.TaskRunnable
import worker.WorkQueue
import java.util.ArrayList
import java.util.Objects
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * Shared callback object; [kind] selects which variant of each callback runs and [target] is the
 * object that variant works on.
 */
class CallbackDispatcher(
    val target: Any,
    val kind: Int,
) : OnCompleteListener<Any?>, OnSuccessListener<Any?>, ListenerRegistry.Event, WorkQueue.Callback,
    SyncGuard.Section, DeferredValue.Handler, Continuation<Any?, Any?>, SuccessContinuation<Any?, Void>,
    EventTransformer, b9_2.d_2, MessageChannel.Handler, ResultRelay.Callback, MessageChannel.TaskHandler {

    /**
     * Kind 21 treats target as a Boolean consumer and every other kind as a String consumer, but
     * both branches pass null, so the incoming value o never reaches the consumer.
     */
    override fun onResult(o: Any?) {
        when (kind) {
            21 -> {
                @Suppress("UNCHECKED_CAST")
                val consumer: ResultConsumer<Boolean?> = target as ResultConsumer<Boolean?>
                consumer.accept(null)
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val consumer: ResultConsumer<String?> = target as ResultConsumer<String?>
                consumer.accept(null)
            }
        }
    }

    /**
     * The kind is not consulted here: the record is encoded to JSON by the session encoder and
     * returned as UTF-8 bytes, and a non-SessionEventRecord input throws at the cast.
     */
    override fun apply(o: Any): Any {
        val event = o as SessionEventRecord
        val json: String = SessionEvents.SESSION_EVENT_ENCODER.encode(event)
        Log.d("EventGDTLogger", "Session Event Type: " + event.eventType.name)
        return json.toByteArray(Charsets.UTF_8)
    }

    /**
     * Kinds 11, 16, 17, 18, 22 and the else branch reply before returning; kinds 12, 13, 14, 15
     * and 20 hand the reply to an adapter that is completed later by a task, callback or activity
     * result.
     */
    override fun onMessage(o: Any?, reply: Reply) {
        when (kind) {
            11 -> {
                val query = target as HostQuery
                var list: List<Any?>
                try {
                    // Any Throwable from fetch or wrapping is turned into an error list, so a
                    // reply is sent on both paths.
                    list = SupportUtils.wrapList(query.fetch())
                } catch (e: Throwable) {
                    list = ErrorLists.fromThrowable(e)
                }
                reply.reply(list)
            }
            12 -> {
                val list = ArrayList<Any?>()
                // The session id is the key that onComplete kind 3 stored, so this lookup only
                // finds handles created by an earlier kind-3 completion.
                val sessionId = (o as ArrayList<*>)[0] as String
                val sessionReply = SessionReplyAdapter(list, reply)
                val handle = MultiFactorRegistry.sessions[sessionId]
                // An unknown session id makes the handle null, and this throws out of onMessage
                // instead of sending a reply.
                Preconditions.checkNotNull(handle)
                val record = handle as AuthRecord
                val instance: FirebaseAuth = FirebaseAuth.getInstance(record.owner.getApp())
                // The chained task's completion goes to a new dispatcher of kind 2, whose
                // onComplete maps the SignInResult and answers through sessionReply.
                instance.e.zza(record, instance.k).continueWithTask(SessionContinuation(instance))
                    .addOnCompleteListener(CallbackDispatcher(sessionReply, 2))
            }
            13 -> {
                val list = ArrayList<Any?>()
                val args = o as ArrayList<*>
                val app = args[0] as PigeonApp
                val assertionId = args[1] as String
                val displayName = args[2] as String?
                val enrollReply = EnrollReplyAdapter(list, reply)
                val multiFactor: MultiFactorHandle
                try {
                    // If no multi-factor handle can be obtained for the app, the failure is
                    // reported through the adapter and the method returns without attempting
                    // enrollment.
                    multiFactor = MultiFactorRegistry.multiFactorFor(app)
                } catch (e: FirebaseFailure) {
                    enrollReply.error(e)
                    return
                }
                // An assertion id that was never registered yields null, which is passed to enroll
                // unchanged.
                val assertion: FactorAssertion? = MultiFactorRegistry.assertions[assertionId]
                // Completion is reported by a kind-1 dispatcher, which casts the task result to
                // String? before replying.
                multiFactor.enroll(assertion, displayName).addOnCompleteListener(CallbackDispatcher(enrollReply, 1))
            }
            14 -> {
                val list = ArrayList<Any?>()
                val args = o as ArrayList<*>
                val appName = args[0] as String?
                val request = args[1] as PluginMessages.Request?
                val replyAdapter = PluginMessages.HostApi.ReplyAdapter(list, reply)
                val host = target as PluginHost
                val source = TaskCompletionSource<Any?>()
                // The request runs on the plugin's cached thread pool, so this thread returns at
                // once; completeWith forwards whatever the completion source later receives to the
                // reply adapter.
                FlutterFirebasePlugin.cachedThreadPool.execute(TaskRunnable(host, request, appName, source, 2))
                PluginHost.completeWith(source, replyAdapter)
            }
            15 -> {
                val list = ArrayList<Any?>()
                val args = o as ArrayList<*>
                val sourceSpec = args[0] as ImagePickerApi.SourceSpec
                val imageOptions = args[1] as ImagePickerApi.ImageOptions
                val generalOptions = args[2] as ImagePickerApi.GeneralOptions
                val result = ResultReplyAdapter(list, reply)
                val plugin = target as PickerPlugin
                // With no foreground activity there is no delegate, so the caller gets a
                // no_activity error and nothing is launched.
                val delegate = plugin.activeDelegate()
                if (delegate == null) {
                    result.error(ImagePickerApi.PickerError("no_activity", "image_picker plugin requires a foreground activity."))
                } else {
                    // A null camera leaves the delegate's current camera device unchanged.
                    val camera = sourceSpec.camera
                    if (camera != null) {
                        // The front camera maps to device 2, and the rear camera to 1.
                        delegate.cameraDevice = if (camera == ImagePickerApi.SourceCamera.FRONT) 2 else 1
                    }
                    val imageOnly = SingleMediaPicker.ImagesOnly.INSTANCE
                    val activity: Activity = delegate.activity
                    // When multiple selection is allowed, sourceSpec.type is never read, so even a
                    // camera source opens a gallery-style picker.
                    if (generalOptions.allowMultiple) {
                        val limit = PickerUtils.limitOf(generalOptions)
                        // beginRequest returns false while another request is pending; then an
                        // already-active error is sent and no intent is started.
                        if (!delegate.beginRequest(imageOptions, null, result)) {
                            PickerDelegate.reportAlreadyActive(result)
                        } else {
                            val intent: Intent
                            // The photo picker path builds its intent from a contract with the
                            // selection limit, while the fallback uses ACTION_GET_CONTENT with an
                            // image MIME filter and the multiple-selection extra.
                            if (generalOptions.usePhotoPicker) {
                                val picker = MultiMediaPicker(limit)
                                val pickRequest = MediaPickRequest()
                                pickRequest.mediaType = imageOnly
                                intent = picker.createIntent(activity, pickRequest)
                            } else {
                                intent = Intent(Intent.ACTION_GET_CONTENT)
                                intent.type = "image/*"
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            }
                            // The picked images come back to the activity under request code 2346,
                            // distinct from the 2342 used for a single gallery pick.
                            activity.startActivityForResult(intent, 2346)
                        }
                    } else {
                        when (sourceSpec.type) {
                            ImagePickerApi.SourceType.CAMERA -> {
                                if (!delegate.beginRequest(imageOptions, null, result)) {
                                    PickerDelegate.reportAlreadyActive(result)
                                } else {
                                    val manager = delegate.permissionManager
                                    // The runtime grant is checked only when a permission manager
                                    // exists and the app declares the camera permission; otherwise
                                    // capture starts directly.
                                    if (manager != null && PickerUtils.declaresCameraPermission(manager.activity)) {
                                        // When the grant is missing, the permission is requested
                                        // and capture is not started here, though the request has
                                        // already been begun.
                                        if (ContextPermissions.checkSelfPermission(manager.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                            // The grant result arrives under request code 2345.
                                            ActivityPermissions.requestPermissions(manager.activity, arrayOf(Manifest.permission.CAMERA), 2345)
                                            return
                                        }
                                    }
                                    // Reached when the permission is granted, or when no check
                                    // applies.
                                    delegate.startCameraCapture()
                                }
                            }
                            ImagePickerApi.SourceType.GALLERY -> {
                                if (!delegate.beginRequest(imageOptions, null, result)) {
                                    PickerDelegate.reportAlreadyActive(result)
                                } else {
                                    val intent: Intent
                                    // Same choice as the multiple-selection path, but the
                                    // single-item contract takes no limit and the fallback intent
                                    // omits the multiple-selection extra.
                                    if (generalOptions.usePhotoPicker) {
                                        val picker = SingleMediaPicker()
                                        val pickRequest = MediaPickRequest()
                                        pickRequest.mediaType = imageOnly
                                        intent = picker.createIntent(activity, pickRequest)
                                    } else {
                                        intent = Intent(Intent.ACTION_GET_CONTENT)
                                        intent.type = "image/*"
                                    }
                                    activity.startActivityForResult(intent, 2342)
                                }
                            }
                        }
                    }
                }
            }
            16 -> {
                var list: ArrayList<Any?>
                try {
                    val host = target as PathProviderHost
                    val paths = ArrayList<String>()
                    // Entries in externalCacheDirs can be null when a storage volume is
                    // unavailable; these are skipped, so the list may be shorter than the array or
                    // empty.
                    for (file in host.context.externalCacheDirs) {
                        if (file != null) {
                            paths.add(file.absolutePath)
                        }
                    }
                    list = ArrayList()
                    // The whole path list is the single element at index 0 of the reply.
                    list.add(0, paths)
                } catch (e: Throwable) {
                    list = PathProviderApi.wrapError(e)
                }
                reply.reply(list)
            }
            17 -> {
                var list: ArrayList<Any?>
                val args = o as ArrayList<*>
                val key = args[0] as String?
                val value = args[1] as Double?
                try {
                    val host = target as PrefsHost
                    // A null value throws here and is caught, becoming an error reply; otherwise
                    // the decimal text, for example "1.5" for 1.5, is appended after a fixed
                    // prefix and stored as a String.
                    val encoded = value!!.toString()
                    list = ArrayList()
                    // commit writes synchronously and its Boolean outcome is the reply value.
                    list.add(0, host.preferences.edit().putString(key, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu$encoded").commit())
                } catch (e: Throwable) {
                    list = PrefsApi.wrapError(e)
                }
                reply.reply(list)
            }
            18 -> {
                var list: ArrayList<Any?>
                val args = o as ArrayList<*>
                val url = args[0] as String?
                val useCustomTab = args[1] as Boolean?
                val options = args[2] as RequestApi.Options?
                val extraOptions = args[3] as RequestApi.ExtraOptions?
                try {
                    val host = target as RequestHost
                    list = ArrayList()
                    // Whatever submit returns is the reply at index 0; any Throwable, including a
                    // failed cast of target, becomes an error list.
                    list.add(0, host.submit(url, useCustomTab, options, extraOptions))
                } catch (e: Throwable) {
                    list = RequestApi.wrapError(e)
                }
                reply.reply(list)
            }
            20 -> {
                val list = ArrayList<Any?>()
                val number = (o as ArrayList<*>)[0] as Number?
                val cookieReply = CookieReplyAdapter(list, reply)
                // A null number gives a null identifier, which is passed to the instance manager
                // as is.
                val identifier: Long? = number?.toLong()
                val host = target as CookieHost
                val obj: Any? = host.instanceManager.getInstance(identifier)
                // This step has no surrounding try, so a missing instance, or one that is not a
                // CookieManager, throws out of onMessage instead of producing a reply.
                Objects.requireNonNull(obj)
                val cookieManager = obj as CookieManager
                // The reply is sent later by the removal callback once the cookie manager reports
                // completion.
                cookieManager.removeAllCookies(CookieRemovalCallback(cookieReply))
            }
            22 -> {
                var list: ArrayList<Any?>
                val number = (o as ArrayList<*>)[0] as Number?
                try {
                    val identifier: Long? = number?.toLong()
                    val host = target as HttpAuthHost
                    val obj: Any? = host.instanceManager.getInstance(identifier)
                    // Inside the try, a missing instance becomes an error reply rather than an
                    // exception.
                    Objects.requireNonNull(obj)
                    val httpAuthHandler = obj as HttpAuthHandler
                    list = ArrayList()
                    // The reply carries the handler's Boolean answer at index 0.
                    list.add(0, httpAuthHandler.useHttpAuthUsernamePassword())
                } catch (e: Throwable) {
                    list = WebViewApi.wrapError(e)
                }
                reply.reply(list)
            }
            else -> {
                // Every kind not matched above lands here, so the target must be a WebClientHost
                // and the arguments an identifier and a flag.
                var list: ArrayList<Any?>
                val args: ArrayList<*> = o as ArrayList<*>
                val number = args[0] as Number?
                val flag = args[1] as Boolean?
                try {
                    val identifier: Long? = number?.toLong()
                    val host = target as WebClientHost
                    val obj: Any? = host.instanceManager.getInstance(identifier)
                    Objects.requireNonNull(obj)
                    val entry = obj as WebClientHost.ClientEntry
                    // A null flag is stored as is; on success the reply is a list holding a single
                    // null.
                    entry.flag = flag
                    list = ArrayList()
                    list.add(0, null)
                } catch (e: Throwable) {
                    list = WebViewApi.wrapError(e)
                }
                reply.reply(list)
            }
        }
    }

    /**
     * Runs once the deferred analytics connector becomes available: it registers an origin
     * listener and, on success, installs a shared breadcrumb relay and blocking event logger on
     * both the listener and the proxy.
     */
    override fun handle(provider: ValueProvider) {
        val proxy = target as AnalyticsDeferredProxy
        val logger = SupportUtils.LOGGER
        logger.log("AnalyticsConnector now available.")
        val connector = provider.get() as AnalyticsConnectorApi
        val eventSender = AnalyticsEventSender(connector)
        val originListener = CrashlyticsOriginListener()
        // A null registration means the listener could not be registered under this origin, which
        // triggers one retry under a second origin.
        var registration = connector.registerListener("clx", originListener)
        if (registration == null) {
            if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                Log.d("FirebaseCrashlytics", "Could not register AnalyticsConnectorListener with Crashlytics origin.", null)
            }
            // The warning is logged only when the fallback origin succeeds; if both fail,
            // registration stays null and the else branch below runs.
            registration = connector.registerListener("crash", originListener)
            if (registration != null) {
                Log.w(
                    "FirebaseCrashlytics",
                    "A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.",
                    null
                )
            }
        }
        if (registration != null) {
            logger.log("Registered Firebase Analytics listener.")
            val relay = BreadcrumbRelay(8)
            val blockingLogger = BlockingEventLogger(eventSender, TimeUnit.MILLISECONDS)
            // Locking the proxy keeps the transfer of pending handlers and the swap of source and
            // logger atomic with respect to any other block synchronized on the same proxy.
            synchronized(proxy) {
                // Every pending handler is moved into the relay before the relay becomes the
                // breadcrumb source, so none is lost.
                val iterator = proxy.pendingHandlers.iterator()
                while (iterator.hasNext()) {
                    relay.register(iterator.next())
                }
                // The listener and the proxy share the same relay and logger instances.
                originListener.breadcrumbSource = relay
                originListener.eventLogger = blockingLogger
                proxy.breadcrumbSource = relay
                proxy.eventLogger = blockingLogger
            }
        } else {
            logger.warn("Could not register Firebase Analytics listener; a listener is already registered.", null)
        }
    }

    /**
     * Only kind 1 does anything: it passes the target media info to the listener; all other kinds
     * ignore the call.
     */
    override fun invoke(o: Any?) {
        if (kind == 1) {
            val info = target as MediaInfo
            (o as PlayerEvents.Listener).onMediaInfoChanged(info)
        }
    }

    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            // Kind 2 is the listener attached by the session flow in onMessage kind 12; both kinds
            // map the SignInResult to its message form before replying.
            0, 2 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = target as AuthResultCallback<Any?>
                if (task.isSuccessful) {
                    val result = task.result as SignInResult?
                    callback.success(AuthResultMapper.toPigeon(result))
                } else {
                    // Failures of kinds 0 to 3 go through the shared TaskFailures path, whereas
                    // the else branch maps the exception itself.
                    TaskFailures.reply(task, callback)
                }
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = target as AuthResultCallback<Any?>
                if (task.isSuccessful) {
                    // Kind 1 is attached by the enrollment flow in onMessage kind 13.
                    val result = task.result as String?
                    callback.success(result)
                } else {
                    TaskFailures.reply(task, callback)
                }
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = target as AuthResultCallback<Any?>
                if (task.isSuccessful) {
                    val handle = task.result as AuthHandle?
                    val sessionId = UUID.randomUUID().toString()
                    // A null handle is stored as well, which later trips the checkNotNull in
                    // onMessage kind 12.
                    MultiFactorRegistry.sessions[sessionId] = handle
                    val ref = PigeonRef()
                    ref.id = sessionId
                    callback.success(ref)
                } else {
                    TaskFailures.reply(task, callback)
                }
            }
            else -> {
                // Any kind other than 0 to 3 is treated as a void completion, and its error is
                // converted with AuthExceptionMapper instead of TaskFailures.
                val callback = target as VoidResultCallback
                if (task.isSuccessful) {
                    callback.success()
                } else {
                    callback.error(AuthExceptionMapper.toFlutterError(task.exception))
                }
            }
        }
    }

    /**
     * The kind is ignored; target must be a one-argument function, which receives the task result
     * unchanged.
     */
    override fun onSuccess(result: Any?) {
        @Suppress("UNCHECKED_CAST")
        val handler = target as (Any?) -> Unit
        handler.invoke(result)
    }

    /**
     * Enqueues a topic operation of type "S" for the target topic, triggers processing of pending
     * operations, and returns the task from enqueue so callers track that single operation.
     */
    override fun then(o: Any?): Task<Void> {
        val topic = target as String
        val subscriber = o as TopicSubscriber
        val task: Task<Void> = subscriber.enqueue(TopicOperation("S", topic))
        subscriber.syncPending()
        return task
    }

    /**
     * Kind 6 runs the target Callable and returns the Task it produces; every other kind ignores
     * the incoming task and reads the target task's result.
     */
    override fun then(task: Task<Any?>): Any? {
        if (kind == 6) {
            return (target as Callable<*>).call() as Task<*>
        }
        // Reading the result requires the target task to have completed successfully, otherwise
        // the Tasks API throws.
        return (target as Task<*>).result as AuthTokenResult?
    }

    override fun a(md: md) {
        v_2.a(target as v_2, md)
    }

    /**
     * The kind is ignored; the target store's maintenance result is returned unchanged.
     */
    override fun execute(): Any? {
        return (target as EventStoreHandle).runMaintenance()
    }
}
