/*
 * Packs many deferred actions into one Runnable. The integer kind picks a branch in run, and the
 * three untyped slots owner, payload and extra are cast to whatever that branch needs. Many
 * branches just pass the slots, in slot order, to another object's method. The transport branch
 * (kind 2) encodes an event with a registered backend, queues it and reports the outcome to a
 * ScheduleCallback. Callers must pair each kind with objects of the matching types, because a
 * wrong type fails only when run executes.
 */
package app.dispatch

import tasks.ExecutionCallback
import encoding.EventEncoder
import logging.AppLogger
import events.EmojiInitializer
import events.EventPayload
import events.TransportContext
import util.Dispatcher
import util.FontProviderLoader
import common.FutureSource
import common.ScanBinding
import transport.TransportRuntime
import processing.ConditionalRunner
import processing.SettingsKey
import sync.SyncExecutor
import preview.SurfaceViewHolder
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.emoji2.text.q_2
import android.hardware.camera2.CameraCaptureSession
import android.util.ArrayMap
import android.view.Surface
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.work.WorkRequest
import androidx.work.impl.Processor
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkerUpdater
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.utils.futures.SettableFuture
import com.bralaza.app.SplashActivity
import com.bralaza.app.StaffScanActivity
import control.CameraController
import capture.CaptureSessionConfigurer
import capture.CaptureSessionHolder
import kotlin.jvm.internal.Ref
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.logging.Logger

/**
 * Runnable whose action is selected by [kind]; [owner], [payload] and [extra]
 * hold the objects that action works on.
 */
class DeferredTask : Runnable {
    /**
     * Read once per run: the values 0 to 13 each pick their own action, and every other value runs
     * the capture-session configuration in the final branch.
     */
    @JvmField
    val kind: Int
    /**
     * owner, payload and extra are untyped so that one class can carry every action; each branch
     * casts them to the types it expects, and a mismatched object only shows up as a
     * ClassCastException inside run.
     */
    @JvmField
    val owner: Any?
    @JvmField
    val payload: Any?
    @JvmField
    val extra: Any?
    @JvmField
    val callback: ScheduleCallback?

    constructor(
        target: TransportRuntime?,
        type: TransportContext?,
        callback: ScheduleCallback?,
        data: EventPayload?
    ) {
        // This constructor always selects the transport scheduling branch; the callback is told
        // whether the event was scheduled.
        this.kind = 2
        this.owner = target
        // The event context goes to payload and the event data to extra, the same slots branch 2
        // reads them back from.
        this.payload = type
        this.extra = data
        this.callback = callback
    }

    /**
     * General constructor for every kind; it leaves callback null, and kind 2 dereferences the
     * callback, so kind 2 needs the transport constructor instead.
     */
    constructor(
        owner: Any?,
        payload: Any?,
        extra: Any?,
        kind: Int
    ) {
        this.kind = kind
        this.owner = owner
        this.payload = payload
        this.extra = extra
        this.callback = null
    }

    override fun run() {
        when (this.kind) {
            // Nothing runs here directly: payload and completer are wrapped in a TaskDispatcher
            // built with 11, and that wrapper goes to the dispatcher's execute, so it runs on
            // whatever thread that dispatcher chooses.
            0 -> {
                (this.owner as Dispatcher?)!!.execute(
                    TaskDispatcher(
                        11,
                        this.payload as FutureSource?,
                        this.extra as Completer<*>?
                    )
                )
            }

            1 -> {
                val queue =
                    (this.owner as LiveDataOwner?)!!.liveData
                val previous =
                    this.payload as LiveDataObserver?
                if (previous != null) {
                    // The old observer goes to j only when one is given, and always before the new
                    // observer goes to f.
                    queue.j(previous)
                }

                queue.f(this.extra as LiveDataObserver)
            }

            2 -> {
                val transportContext =
                    this.payload as TransportContext?
                val eventPayload =
                    this.extra as EventPayload?
                val runtime =
                    this.owner as TransportRuntime
                val logger: Logger =
                    TransportRuntime.logger
                try {
                    // A null transport context throws at the !! here; that exception lands in the
                    // catch below and reaches the callback like any other failure.
                    val backend = runtime.backendRegistry[transportContext!!.backendName()]

                    if (backend == null) {
                        val message =
                            "Transport backend '" +
                                    transportContext.backendName() +
                                    "' is not registered"
                        logger.warning(message)
                        // An unregistered backend is reported to the callback as a failure.
                        callback!!.onSchedule(IllegalArgumentException(message))
                    } else {
                        // Encoding happens on this thread before anything is queued, so an encoder
                        // exception skips both the schedule call and the success report.
                        val encodedEvent = (backend as EventEncoder).encode(eventPayload)
                        val schedulingTask = SchedulingTask(
                            runtime,
                            transportContext,
                            encodedEvent,
                            1
                        )
                        (runtime.scheduler as SyncExecutor).schedule(
                            schedulingTask
                        )
                        // Success is reported only after schedule returns without throwing.
                        callback!!.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Every failure while encoding or scheduling is logged and passed to the
                    // callback, so the caller learns the event was dropped.
                    logger.warning(
                        "Error scheduling event " + e.message
                    )
                    callback!!.onSchedule(e)
                }
            }

            3 -> {
                // Exactly one of the two runnables runs, chosen by the enabled flag as read at
                // this moment: payload when it is true, extra when it is false.
                val runner = this.owner as ConditionalRunner?
                if (runner!!.enabled) {
                    (this.payload as Runnable).run()
                } else {
                    (this.extra as Runnable).run()
                }
            }

            4 -> {
                val runner = this.owner as ConditionalRunner
                val src =
                    this.payload as RequestItem?
                val completer =
                    this.extra as Completer<Any?>?
                try {
                    // Only a RuntimeException is routed to the completer; any other throwable
                    // escapes run and leaves the completer unset.
                    runner.delegate.submit(src)
                    completer!!.set(null)
                } catch (e: RuntimeException) {
                    completer!!.setException(e)
                }
            }

            5 -> {
                val dispatcher = this.owner as EntryDispatcher?

                dispatcher!!.handle(
                    this.payload as SettingsKey?,
                    this.extra as Map.Entry<*, *>?
                )
            }

            6 -> {
                val surfaceViewHolder =
                    this.owner as SurfaceViewHolder?
                val viewState =
                    surfaceViewHolder!!.state
                viewState.reset()
                val request =
                    this.payload as SurfaceRequest?
                if (viewState.pendingRestart) {
                    // A pending restart uses up this request instead of storing it: the flag is
                    // cleared so the next request takes the else path, the request is released,
                    // and null is passed to its completer's a.
                    viewState.pendingRestart = false
                    request!!.release()
                    request.completer.a(null)
                } else {
                    // On the normal path the request, its scheduling task and its size are stored,
                    // and ready is cleared.
                    viewState.surfaceRequest = request
                    viewState.requestItem = this.extra as SchedulingTask?
                    val size = request!!.size
                    viewState.surfaceSize = size
                    viewState.ready = false
                    // When no valid surface exists, the holder gets a fixed size equal to the
                    // request, so a 1280x720 request sets 1280 by 720 and a new surface is
                    // awaited.
                    if (!viewState.hasValidSurface()) {
                        AppLogger.log(
                            "SurfaceViewImpl",
                            "Wait for new Surface creation."
                        )
                        viewState.parent.surfaceView.holder.setFixedSize(
                            size.width,
                            size.height
                        )
                    }
                }
            }

            7 -> {
                val initializer =
                    this.owner as EmojiInitializer
                val result =
                    this.payload as EmojiCompat.MetadataRepoLoaderCallback?
                val executor =
                    this.extra as ThreadPoolExecutor?
                try {
                    val cachedParams =
                        FontProviderLoader.load(initializer.request)
                    // A null from the loader is turned into a RuntimeException so it follows the
                    // same failure path below as a loading error.
                    if (cachedParams == null) {
                        throw RuntimeException(
                            "EmojiCompat font provider not available on this device."
                        )
                    }

                    val metadataLoader =
                        cachedParams.a as FontRequestEmojiCompatConfig.FontRequestMetadataLoader
                    // The executor is assigned under the loader's lock so other threads reading it
                    // see a consistent value.
                    synchronized(metadataLoader.mLock) {
                        metadataLoader.mExecutor = executor
                    }
                    // The callback and the executor are wrapped together in q_2 and passed on; a
                    // throw from this call also reaches the catch.
                    cachedParams.a.a(
                        q_2(result, executor)
                    )
                } catch (throwable: Throwable) {
                    // On any failure the callback receives onFailed, and the executor passed in is
                    // shut down so it accepts no further tasks.
                    result!!.onFailed(throwable)
                    executor!!.shutdown()
                }
            }

            8 -> {
                // Kinds 8 to 12 only forward owner, payload and extra, in that order, to a static
                // helper; the casts fix which types each helper receives.
                val processor = this.owner as Processor?
                Processor.c(
                    processor,
                    this.payload as ExecutionCallback?,
                    this.extra as WorkerWrapper?
                )
            }

            9 -> {
                WorkerUpdater.b(
                    this.owner as SettableFuture<*>?,
                    this.payload as WorkManagerImpl?,
                    this.extra as WorkRequest?
                )
            }

            10 -> {
                SplashActivity.onLoadFinished(
                    this.owner as Ref.BooleanRef?,
                    this.payload as String?,
                    this.extra as SplashActivity?
                )
            }

            11 -> {
                SplashActivity.startIntroAnimation(
                    this.owner as TextView?,
                    this.payload as ImageView?,
                    this.extra as SplashActivity?
                )
            }

            12 -> {
                StaffScanActivity.initScanner(
                    this.owner as ScanBinding?,
                    this.payload as StaffScanActivity?,
                    this.extra as PreviewView?
                )
            }

            13 -> {
                // The callback in extra is both added to the callback set and used as the key for
                // the executor in payload; registering the same callback again leaves the set
                // unchanged and replaces its stored executor.
                val executorRegistry =
                    (this.owner as CameraController?)!!.executorRegistry
                (executorRegistry.callbacks as HashSet<CameraCallback?>).add(
                    this.extra as CameraCallback?
                )
                (executorRegistry.executors as ArrayMap<CameraCallback?, Executor?>).put(
                    this.extra as CameraCallback?,
                    this.payload as Executor?
                )
            }

            else -> {
                // Reached for any kind outside 0 to 13, such as 14 or -1; the holder's session,
                // the capture session in payload and the surface in extra go to the configurer.
                val sessionHolder =
                    this.owner as CaptureSessionHolder?
                CaptureSessionConfigurer.configure(
                    sessionHolder!!.session,
                    this.payload as CameraCaptureSession?,
                    this.extra as Surface?
                )
            }
        }
    }
}
