/*
 * Routes callbacks from several interfaces through one class: the integer kind picks a branch, and
 * the target is cast to whatever that branch needs, so a mismatched kind and target fails with
 * ClassCastException only when the callback fires. In attachCompleter, kind 0 collects a session's
 * cameras under the session lock, asks each to release, and lets repeated shutdowns share one
 * pending future whose completer kind 3 stores. In onMessage, each kind decodes the channel
 * arguments, registers a new object under the caller's identifier, and replies with success or a
 * wrapped error. The remaining methods forward frames, timed values, conversions, bindings and
 * channel replies to the target.
 */
package app.camerax

import android.content.Context
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Display
import android.view.WindowManager
import app.binding.Binding
import app.binding.BindingHost
import app.callbacks.Consumer
import app.callbacks.Transformer
import app.capture.CaptureSession
import app.channel.MessageHandler
import app.channel.ReplyHandler
import app.concurrent.CallbackToFutureAdapter
import app.concurrent.Completer
import app.concurrent.CompleterFuture
import app.concurrent.Resolver
import app.convert.Converter
import app.core.CameraHandle
import app.core.CameraInfo
import app.core.FrameListener
import app.core.ImageSource
import app.dispatch.KeyEventSink
import app.dispatch.RequestHandler
import app.errors.ErrorEvent
import app.errors.ErrorState
import app.events.Listener
import app.failures.ErrorWrapper
import app.futures.Callback
import app.futures.EmptyFuture
import app.lambdas.IndexedCallback
import app.listenable.ListenableResult
import app.metering.MeteringRect
import app.metering.MeteringRequest
import app.metering.RegionHolder
import app.pigeon.Api
import app.pigeon.ApiBoundCallback
import app.pigeon.ApiBoundListener
import app.pigeon.CameraProxyApi
import app.pigeon.ChannelMessenger
import app.pigeon.DisplayProxyApi
import app.pigeon.MessageChannels
import app.pigeon.PigeonError
import app.pigeon.SizeHolder
import app.pigeon.StrongReferenceCall
import app.pigeon.ValueMapper
import app.processing.ImageCallback
import app.processing.KeyEventHolder
import app.results.Results
import app.surface.PendingFuture
import app.surface.SurfaceOutput
import app.timeline.QueuedValue
import app.timeline.TimedValue
import app.timeline.ValueQueue
import caption.CaptionSource
import com.google.common.util.concurrent.MoreExecutors
import org.json.JSONException
import org.json.JSONObject
import threads.Threads

/** Shared callback implementation; [kind] selects the behaviour and [target] is the object it acts on. */
class CallbackAdapter(val kind: Int, val target: Any?) :
    Resolver, FrameListener, MessageHandler, ReplyHandler, Consumer, Callback, Transformer {

    /**
     * Kind 3 body: stores the completer on the session while holding session.holder, the same lock
     * kind 0 holds while it creates the future, then returns a fixed debug tag.
     */
    private fun storeCompleter(completer: Completer): Any {
        val session = target as CaptureSession
        synchronized(session.holder) {
            session.bitmapById = completer
            return "CameraRepository-deinit"
        }
    }

    /**
     * Each branch leaves the completer where its target can reach it later and returns a
     * descriptive tag string. Any kind other than 0, 3, 4 and 20 falls through to the final
     * branch, which expects a SurfaceOutput target.
     */
    override fun attachCompleter(completer: Completer): Any? {
        when (kind) {
            0 -> {
                val state = target as ShutdownState
                val session = state.session
                val future: ListenableResult = synchronized(session.holder) {
                    // With no cameras left in the map, the future of a shutdown already under way
                    // is reused, or else an already-empty future is returned. A repeated call
                    // therefore never releases a camera twice.
                    if ((session.timestamps as LinkedHashMap<*, *>).isEmpty()) {
                        session.lookupMap as CompleterFuture? ?: EmptyFuture.EMPTY
                    } else {
                        var pending: ListenableResult? = session.lookupMap as CompleterFuture?
                        if (pending == null) {
                            // Only the first shutdown that finds cameras creates the shared
                            // future, and kind 3 stores its completer on the session. JVM monitors
                            // are reentrant, so if getFuture calls back into kind 3 on this
                            // thread, the nested lock on session.holder does not block.
                            val created = CallbackToFutureAdapter.getFuture(CallbackAdapter(3, session))
                            session.lookupMap = created
                            pending = created
                        }
                        (session.frameIndex as HashSet<Any?>).addAll((session.timestamps as LinkedHashMap<*, *>).values)
                        // Release listeners use the direct executor, so they run on whichever
                        // thread completes that camera's release future.
                        for (camera in (session.timestamps as LinkedHashMap<*, *>).values) {
                            (camera as CameraHandle).release()
                                .addListener(Dispatcher(12, session, camera), MoreExecutors.directExecutor())
                        }
                        (session.timestamps as LinkedHashMap<*, *>).clear()
                        pending
                    }
                }
                // The caller's completer is linked to the shared future after the lock is
                // released, on the state's own executor.
                future.addListener(Dispatcher(1, state, completer), state.executor)
                return "CameraX shutdownInternal"
            }
            3 -> {
                return storeCompleter(completer)
            }
            4 -> {
                val handler = target as RequestHandler
                // The completer travels to the main thread together with the handler. The returned
                // tag appends uptime in milliseconds, for example the handler text followed by
                // [fetch@52340].
                Threads.mainThreadExecutor().execute(Dispatcher(16, handler, completer))
                return handler.toString() + " [fetch@" + SystemClock.uptimeMillis() + "]"
            }
            20 -> {
                val pendingFuture = target as PendingFuture
                // The completer lives on the future object itself, and the tag carries only that
                // object's hash code.
                pendingFuture.completer = completer
                return "SettableFuture hashCode: " + pendingFuture.hashCode()
            }
            else -> {
                (target as SurfaceOutput).closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
        }
    }

    /**
     * Kind 1 counts the frame and then forwards the source. Every other kind pulls the newest
     * image and passes either the image or an error to an ImageCallback.
     */
    override fun onImageAvailable(source: ImageSource) {
        when (kind) {
            1 -> {
                val tracker = target as FrameTracker
                synchronized(tracker.lock) {
                    // Only the counter update is guarded. onFrame runs after the lock is released,
                    // so this lock does not serialize frame handling.
                    tracker.frameCount++
                }
                tracker.onFrame(source)
            }
            else -> {
                val callback = target as ImageCallback
                try {
                    // Two cases become an ErrorEvent: a null result, when no image was ready, and
                    // an IllegalStateException thrown by the acquire. The null case carries no
                    // cause, while the exception case carries the exception as its cause.
                    val image = source.acquireLatestImage()
                    if (image != null) {
                        callback.onImage(image)
                    } else {
                        // When the callback has no ErrorState, the failure is dropped without any
                        // report.
                        val errorState = callback.errorState as ErrorState?
                        if (errorState != null) {
                            val errorCode = errorState.errorCode
                            val exception = ImageException("Failed to acquire latest image", null)
                            callback.reportError(ErrorEvent(errorCode, exception))
                        }
                    }
                } catch (e: IllegalStateException) {
                    val errorState = callback.errorState as ErrorState?
                    if (errorState != null) {
                        val exception = ImageException("Failed to acquire latest image", e)
                        callback.reportError(ErrorEvent(errorState.errorCode, exception))
                    }
                }
            }
        }
    }

    /**
     * The argument is treated as a nullable TimedValue. Kind 22 dereferences it and so needs it
     * non-null, while other kinds pass it to a Listener unchanged, null included.
     */
    override fun accept(o: Any?) {
        val value = o as TimedValue?
        when (kind) {
            22 -> {
                val valueQueue = target as ValueQueue
                // The mapped value is always queued, even when the check below does not emit it.
                val queuedValue = QueuedValue(value!!.timestamp, ValueMapper.map(value.value, value.arg))
                valueQueue.queue.add(queuedValue)
                val threshold = valueQueue.threshold
                // A value is emitted only when no threshold is set or its timestamp has reached
                // the threshold. With a threshold of 100, a value at 90 is queued only, while a
                // value at 120 is queued and emitted.
                if (threshold == CaptionSource.UNSET || value.timestamp >= threshold) {
                    valueQueue.emit(queuedValue)
                }
            }
            else -> {
                (target as Listener).onValue(value)
            }
        }
    }

    /**
     * The converter's output is cast to ListenableResult, so a converter that returns another type
     * fails here.
     */
    override fun apply(o: Any?): ListenableResult? {
        return (target as Converter).convert(o) as ListenableResult?
    }

    /**
     * Here the incoming argument is the host that performs the binding, and the adapter's target
     * is the binding being attached.
     */
    override fun onResult(o: Any?) {
        (o as BindingHost).bind(target as Binding?)
    }

    /**
     * The target must itself be a CallbackAdapter, and that inner adapter's target is the Api set
     * up on the messenger's channels.
     */
    fun setUpMessenger(messenger: ChannelMessenger?) {
        MessageChannels.setUp(messenger, (target as CallbackAdapter).target as Api?)
    }

    /**
     * Every kind reads the caller's identifier from list position 0 and registers one new instance
     * under it. Argument casts run before the try, so a malformed message throws out of this
     * method instead of producing an error reply. Only construction and registration failures are
     * wrapped by ErrorWrapper.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onMessage(o: Any?, handler: RequestHandler) {
        when (kind) {
            8 -> {
                val api = target as CameraProxyApi
                val identifier = (o as List<Any?>)[0] as Long
                val reply: List<*> = try {
                    api.registrar.instanceManager.addDartCreatedInstance(identifier, ApiBoundCallback(api))
                    // Success replies carry a null payload. Any Throwable from registration is
                    // converted into an error reply instead.
                    Results.success(null)
                } catch (e: Throwable) {
                    ErrorWrapper.fromThrowable(e)
                }
                handler.reply(reply)
            }
            9 -> {
                val api = target as CameraProxyApi
                val list = o as List<Any?>
                val identifier = list[0] as Long
                // Channel integers arrive as Long and are narrowed with toInt, so [7, 15, 30]
                // registers the range 15..30 under identifier 7. If the lower bound exceeds the
                // upper, Range throws, and the exception is caught and sent back as an error
                // reply.
                val lower = list[1] as Long
                val upper = list[2] as Long
                val reply: List<*> = try {
                    api.registrar.instanceManager.addDartCreatedInstance(
                        identifier, Range(lower.toInt(), upper.toInt()))
                    Results.success(null)
                } catch (e: Throwable) {
                    ErrorWrapper.fromThrowable(e)
                }
                handler.reply(reply)
            }
            10 -> {
                val api = target as CameraProxyApi
                val list = o as List<Any?>
                val identifier = list[0] as Long
                // Width and height are narrowed from Long the same way, so [3, 640, 480] registers
                // a 640x480 Size under identifier 3.
                val width = list[1] as Long
                val height = list[2] as Long
                val reply: List<*> = try {
                    api.registrar.instanceManager.addDartCreatedInstance(
                        identifier, Size(width.toInt(), height.toInt()))
                    Results.success(null)
                } catch (e: Throwable) {
                    ErrorWrapper.fromThrowable(e)
                }
                handler.reply(reply)
            }
            11 -> {
                val displayApi = target as DisplayProxyApi
                val identifier = (o as List<Any?>)[0] as Long
                val reply: List<*> = try {
                    // The registered object is the AE lock request key constant itself, not a
                    // value for that key, and nothing beyond the identifier is read from the
                    // message.
                    displayApi.registrar.instanceManager.addDartCreatedInstance(identifier, CaptureRequest.CONTROL_AE_LOCK)
                    Results.success(null)
                } catch (e: Throwable) {
                    ErrorWrapper.fromThrowable(e)
                }
                handler.reply(reply)
            }
            12 -> {
                val api = target as CameraProxyApi
                val list = o as List<Any?>
                val identifier = list[0] as Long
                val options = list[1] as Map<CaptureRequest.Key<*>, Any?>
                val reply: List<*> = try {
                    api.registrar.instanceManager.addDartCreatedInstance(
                        identifier, CameraProxyApi.buildRequestOptions(options))
                    Results.success(null)
                } catch (e: Throwable) {
                    ErrorWrapper.fromThrowable(e)
                }
                handler.reply(reply)
            }
            13 -> {
                val displayApi = target as DisplayProxyApi
                val list = o as List<Any?>
                val identifier = list[0] as Long
                val cameraInfo = list[1] as CameraInfo
                val x = list[2] as Double
                val y = list[3] as Double
                val reply: List<*> = try {
                    val registrar = displayApi.registrar
                    val instanceManager = registrar.instanceManager
                    // On API level 30 (R) and newer, the display comes from the context; older
                    // releases fall back to the window manager's default display. An exception
                    // from either lookup is caught below and becomes an error reply.
                    val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        registrar.context.display
                    } else {
                        (registrar.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                    }
                    // A null display is turned into an exception so it reaches the caller as an
                    // error reply instead of a registered object.
                    if (display == null) {
                        throw IllegalStateException("A Display could not be retrieved.")
                    }
                    instanceManager.addDartCreatedInstance(
                        identifier, DisplayPointFactory(display, cameraInfo, x.toFloat(), y.toFloat()))
                    Results.success(null)
                } catch (e: Throwable) {
                    ErrorWrapper.fromThrowable(e)
                }
                handler.reply(reply)
            }
            14 -> {
                val api = target as CameraProxyApi
                val identifier = (o as List<Any?>)[0] as Long
                val reply: List<*> = try {
                    api.registrar.instanceManager.addDartCreatedInstance(identifier, IndexedCallback(1, api))
                    Results.success(null)
                } catch (e: Throwable) {
                    ErrorWrapper.fromThrowable(e)
                }
                handler.reply(reply)
            }
            15 -> {
                val displayApi = target as DisplayProxyApi
                val list = o as List<Any?>
                val identifier = list[0] as Long
                val size = list[1] as Size
                val reply: List<*> = try {
                    displayApi.registrar.instanceManager.addDartCreatedInstance(identifier, SizeHolder(size))
                    Results.success(null)
                } catch (e: Throwable) {
                    ErrorWrapper.fromThrowable(e)
                }
                handler.reply(reply)
            }
            16 -> {
                val api = target as CameraProxyApi
                val list = o as List<Any?>
                val identifier = list[0] as Long
                // The size, rectangle and region may each be null. Only a missing region is
                // replaced, with RegionHolder.DEFAULT; the other two reach MeteringRequest as
                // null.
                val sizeHolder = list[1] as SizeHolder?
                val meteringRect = list[2] as MeteringRect?
                val regionHolder = list[3] as RegionHolder?
                val reply: List<*> = try {
                    val instanceManager = api.registrar.instanceManager
                    instanceManager.addDartCreatedInstance(
                        identifier, MeteringRequest(regionHolder ?: RegionHolder.DEFAULT, meteringRect, sizeHolder))
                    Results.success(null)
                } catch (e: Throwable) {
                    ErrorWrapper.fromThrowable(e)
                }
                handler.reply(reply)
            }
            else -> {
                // This branch handles every kind not matched above and registers an
                // ApiBoundListener bound to this api.
                val api = target as CameraProxyApi
                val identifier = (o as List<Any?>)[0] as Long
                val reply: List<*> = try {
                    api.registrar.instanceManager.addDartCreatedInstance(identifier, ApiBoundListener(api))
                    Results.success(null)
                } catch (e: Throwable) {
                    ErrorWrapper.fromThrowable(e)
                }
                handler.reply(reply)
            }
        }
    }

    /**
     * Kind 5 reports whether a key event was handled. Every other kind inspects the reply to a
     * strong-reference removal and logs when that removal failed.
     */
    override fun onReply(o: Any?) {
        when (kind) {
            5 -> {
                // Defaults to not handled. A null reply, or a JSON object without a boolean
                // handled field, still reaches the sink, with false.
                var handled = false
                if (o != null) {
                    try {
                        handled = (o as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                ((target as KeyEventHolder).sink as KeyEventSink).handle(handled)
            }
            else -> {
                val call = target as StrongReferenceCall
                // A reply that is not a list is treated as a lost channel connection. A list with
                // one entry or none counts as success and logs nothing.
                val isList = o is List<*>
                val identifier = call.identifier
                if (isList) {
                    val list = o as List<*>
                    // A list with more than one entry carries an error (code, message, details)
                    if (list.size > 1) {
                        val code = list[0] as String
                        val message = list[1] as String
                        val details = list[2] as String?
                        Result.failure<Nothing>(PigeonError(code, message, details))
                        // Only the identifier appears in the log line; the code, message and
                        // details read above are not included.
                        Log.e("PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $identifier")
                    }
                } else {
                    Result.failure<Nothing>(PigeonError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.",
                        ""))
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                }
            }
        }
    }
}
