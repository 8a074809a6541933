/*
 * A single Runnable carries many unrelated deferred actions. Callers build it with a kind number
 * and two untyped references and hand it to an executor. run() casts target and payload to the
 * types that kind expects, so a mismatched pair fails with ClassCastException only when it runs.
 * Several kinds chain into one another: kind 5 processes an image and posts kind 6 or kind 7 to
 * the callback executor. Kind 6 then posts kind 9 to the request's executor, and kind 7 posts a
 * TaskRunnable of kind 2 that carries the error. Some kinds read and write their target's fields
 * under that target's own lock.
 */
package app.dispatch

import android.app.job.JobParameters
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface

import androidx.activity.ComponentActivity
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.background.greedy.TimeLimiter
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.utils.WorkForegroundRunnable
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.workers.ConstraintTrackingWorker

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.appcheck.AppCheckToken
import com.google.firebase.appcheck.internal.DefaultFirebaseAppCheck

import activity.ActivityComponent
import activity.LifecycleHook
import callbacks.EventSink
import capture.BoundCallback
import capture.CaptureQueue
import capture.CaptureTracker
import capture.ImageProcessor
import capture.PictureRequest
import capture.ProcessingCallback
import capture.ProcessingInput
import core.CameraHandle
import core.CameraState
import core.ManagedSurface
import core.ObserverWrapper
import core.PendingOperation
import core.StateNotifier
import core.StateUpdate
import core.ValueSink
import executors.SerialQueue
import futures.ChainedFuture
import futures.FutureTransforms
import futures.ListFuture
import futures.ListenerTask
import platform.Compat
import preview.PreviewSurface
import preview.StreamState
import preview.StreamStep
import processing.GlRenderer
import processing.InputSurfaceCallback
import processing.OutputSurface
import processing.PendingCapture
import processing.SurfaceProcessor
import strictmode.PolicyViolation
import util.Checks
import work.PendingResult

import java.util.concurrent.Future
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

// Runs one of several deferred actions on a target and a payload; kind selects the action.
class TaskDispatcher(
    val kind: Int,
    val target: Any?,
    val payload: Any?
) : Runnable {

    /**
     * The else branch catches every kind above 28, so an out-of-range kind is run as the last App
     * Check action rather than rejected.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val these = target as com.bumptech.glide.manager.t_2

                // Kinds 0 and 2 differ only in the type the target is cast to; both pass the
                // target itself to the sink held in payload.
                val tracker = payload as ValueSink
                tracker.accept(these)
            }
            1 -> {
                val collector = target as Disposer
                // The target is disposed first; the payload is an optional second disposer and is
                // skipped when null.
                collector.dispose()
                val next = payload as Disposer?
                if (next != null) {
                    next.dispose()
                }
            }
            2 -> {
                val these = target as Subscriber

                val tracker = payload as ValueSink
                tracker.accept(these)
            }
            3 -> {
                val container = target as SurfaceConsumer
                container.handleOrder(payload as SurfaceOrder)
            }
            4 -> {
                val violation = payload as PolicyViolation

                // The violation is logged with the target string as the location, printed as null
                // when absent, and then rethrown, so the thread running this task ends with that
                // exception.
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in ${target as String?}", violation)
                throw violation
            }
            5 -> {
                val processor = target as ImageProcessor
                val input = payload as ProcessingInput
                // The callback is taken from the input before processing, so every outcome reaches
                // the same callback.
                val callback = input.callback
                // A success goes out as kind 6 with the processed image. An ImageCaptureException
                // goes out unchanged as kind 7, and an OutOfMemoryError or RuntimeException goes
                // out as kind 7 wrapped with a message. Any other Throwable escapes run().
                try {
                    val image = processor.process(input)
                    Compat.callbackExecutor().execute(TaskDispatcher(6, callback, image))
                } catch (failure: ImageCaptureException) {
                    Compat.callbackExecutor().execute(TaskDispatcher(7, callback, failure))
                } catch (error: OutOfMemoryError) {
                    val failure = ImageCaptureException("Processing failed due to low memory.", error)
                    Compat.callbackExecutor().execute(TaskDispatcher(7, callback, failure))
                } catch (error: RuntimeException) {
                    val failure = ImageCaptureException("Processing failed.", error)
                    Compat.callbackExecutor().execute(TaskDispatcher(7, callback, failure))
                }
            }
            6 -> {
                val these = target as ProcessingCallback

                val snapshot = these.tracker

                // The result must arrive on the main thread. An aborted tracker drops it without
                // telling the request. Otherwise the capture stage must already be done, and the
                // tracker is finished before the client hears anything.
                Checks.checkMainThread()
                if (!snapshot.aborted) {
                    Checks.checkState(snapshot.stage.future.isDone, "onImageCaptured() must be called before onFinalResult()")
                    snapshot.finish()

                    val client = snapshot.request
                    // Delivery takes one more hop: kind 9 on the request's own executor.
                    client.executor().execute(TaskDispatcher(9, client, payload as ImageFrame))
                }
            }
            7 -> {
                val these = target as ProcessingCallback

                val snapshot = these.tracker

                Checks.checkMainThread()
                // Kind 7 follows the same main-thread, abort and stage checks as kind 6, but the
                // error reaches the request through TaskRunnable kind 2.
                if (!snapshot.aborted) {
                    Checks.checkState(snapshot.stage.future.isDone, "onImageCaptured() must be called before onFinalResult()")
                    snapshot.finish()

                    val failure = payload as ImageCaptureException
                    Checks.checkMainThread()
                    val client = snapshot.request
                    client.executor().execute(TaskRunnable(client, failure))
                }
            }
            // The return value of remove is ignored, so a tracker that is already absent makes
            // this a no-op.
            8 -> {
                (target as CaptureQueue).trackers.remove(payload as CaptureTracker)
            }
            9 -> {
                val these = target as PictureRequest

                // The !! throws NullPointerException for a request whose callback() is null.
                these.callback()!!.onCaptureSuccess(payload as ImageFrame)
            }
            10 -> {
                val these = target as ManagedSurface
                val trace = payload as String?
                val size = ManagedSurface.DEFAULT_SIZE
                try {
                    // Blocks until the surface's termination future completes, then logs the used
                    // count lowered by one together with the total count.
                    these.terminationFuture.get()
                    these.logCounts("Surface terminated", ManagedSurface.USED_COUNT.decrementAndGet(), ManagedSurface.TOTAL_COUNT.get())
                } catch (e: Exception) {
                    // Any failure of that future, interruption included, is logged with the stack
                    // trace string from payload. It is then rethrown as IllegalArgumentException,
                    // with closed and useCount read under the surface's lock.
                    Checks.logWarning("DeferrableSurface",
                        "Unexpected surface termination for $these\nStack Trace:\n$trace")
                    synchronized(these.lock) {
                        val closed = these.closed
                        val useCount = these.useCount
                        val message = String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                            these, closed, useCount)
                        throw IllegalArgumentException(message, e)
                    }
                }
            }
            11 -> {
                val these = target as ListFuture
                // If the list future finished before this ran, nothing happens. Otherwise the
                // completer is failed with the timeout first, and then the future is cancelled
                // with interruption allowed.
                if (!these.isDone) {
                    val timeoutException = TimeoutException("Cannot complete surfaceList within 5000")
                    (payload as CallbackToFutureAdapter.Completer<*>).setException(timeoutException)
                    these.cancel(true)
                }
            }
            12 -> (target as StateNotifier).source.dispatch(payload as ObserverWrapper)
            13 -> {
                val session = target as ObserverWrapper
                // Updates are dropped once the wrapper is no longer active.
                if (session.active.get()) {
                    val newState = payload as StateUpdate
                    val captureSession = session.observer

                    // The camera state falls into two groups: closing, closed, releasing and
                    // released; or opening, open and pending-open. For example, CLOSED sets
                    // setConfigured and OPEN sets fireOnClosed. Any other state matches neither
                    // group and leaves the session unchanged.
                    val oldState: CameraState = newState.state
                    val setConfigured = (oldState === CameraState.CLOSING
                            || oldState === CameraState.CLOSED
                            || oldState === CameraState.RELEASING
                            || oldState === CameraState.RELEASED)
                    val fireOnClosed = (oldState === CameraState.OPENING
                            || oldState === CameraState.OPEN
                            || oldState === CameraState.PENDING_OPEN)
                    if (setConfigured) {
                        // In the closed group the stream goes idle. If it had been started, its
                        // future is cancelled without interrupting and cleared, so a later open
                        // state can start it again.
                        captureSession.updateState(StreamState.IDLE)
                        if (captureSession.started) {
                            captureSession.started = false
                            val result = captureSession.future as Future<*>?
                            if (result != null) {
                                result.cancel(false)
                                captureSession.future = null
                            }
                        }
                    } else {
                        // The open group starts the stream only when it is not already started, so
                        // repeated OPEN updates do not stack up futures.
                        if (fireOnClosed && !captureSession.started) {
                            captureSession.updateState(StreamState.IDLE)

                            val a = session.observer
                            val list: MutableList<*> = mutableListOf<Any?>()

                            val a0 = a.camera as CameraHandle
                            val accept = PendingOperation(a, a0, list)
                            // The chain starts from the pending operation, is transformed by a
                            // StreamStep, and then transformed again by a BoundFunction wrapping
                            // another StreamStep, all on the task executor.
                            val p = Checks.futureOf(accept)

                            val task = ChainedFuture.from(p)
                            val results = FutureTransforms.transform(
                                task, StreamStep(a), Compat.taskExecutor())

                            val newTask = FutureTransforms.transform(
                                results, BoundFunction(StreamStep(a), 10), Compat.taskExecutor())

                            // The final future is stored so that the closed branch can cancel it
                            // later.
                            a.future = newTask
                            val arg1 = BoundTask(a, list, a0, 7, false)
                            val accept2 = ListenerTask(0, newTask, arg1)
                            // A ListenerTask over the chain and the BoundTask is attached on the
                            // task executor, and started is set only after that.
                            newTask.addListener(accept2, Compat.taskExecutor())
                            a.started = true
                        }
                    }
                }
            }
            14 -> {
                val service =
                    target as JobInfoSchedulerService
                // Passing false as the reschedule flag tells JobScheduler not to reschedule the
                // job.
                service.jobFinished(
                    payload as JobParameters,
                    false
                )
            }
            15 -> {
                val processor = target as SurfaceProcessor
                val output = payload as OutputSurface
                val glExecutor = processor.glExecutor
                val callback = BoundCallback(2, processor, output)
                // The executor and callback are stored and the close flag is read inside one lock,
                // so a close requested earlier is not lost. The close itself is requested outside
                // the lock.
                val closeRequested = synchronized(output.lock) {
                    output.executor = glExecutor
                    output.callback = callback
                    output.closeRequested
                }
                if (closeRequested) {
                    output.requestClose()
                }
                val delegate = output.surface
                val a = processor.renderer
                // The renderer must be initialised and on its GL thread. The surface is registered
                // with NO_SURFACE only when it has no entry yet, so a repeat keeps the existing
                // entry.
                a.checkInitialized(true)
                a.checkGlThread()

                val j = a.outputSurfaces
                if (!j.containsKey(delegate)) {
                    j.put(delegate, GlRenderer.NO_SURFACE)
                }

                processor.surfaceOutputs[output] = delegate
            }
            16 -> (target as SurfaceProcessor)
                .pendingCaptures.add(payload as PendingCapture)
            17 -> {
                val h = target as SurfaceProcessor

                // The count is raised before the renderer checks, so it stays raised even if those
                // checks throw.
                val loop = h.inputCount + 1
                h.inputCount = loop
                val a = h.renderer
                a.checkInitialized(true)
                a.checkGlThread()
                val surface = SurfaceTexture(a.textureId)

                val resolution = payload as SurfaceOrder
                val texture = resolution.resolution

                // The texture buffer takes the requested resolution, for example 1920x1080, before
                // it is wrapped in a Surface.
                surface.setDefaultBufferSize(texture.width, texture.height)
                val provider = Surface(surface)

                val listener = InputSurfaceCallback(h, surface, provider)
                // The surface is provided together with the GL executor and a callback holding
                // both texture and surface. Frame notifications go to the processor on its GL
                // handler.
                resolution.provideSurface(provider, h.glExecutor, listener)
                surface.setOnFrameAvailableListener(
                    h, h.glHandler
                )
            }
            18 -> {
                val q = target as OutputSurface

                val a = payload as AtomicReference<EventSink>
                // The sink is read from the reference when this runs, so whichever sink is set at
                // that moment receives the event.
                a.get().accept(SurfaceOutputEvent(q))
            }
            19 -> {
                target as BoundFunction
                // The target's receiver must be a PreviewView, and the order is passed to the
                // object that the preview holds.
                val preview = target.receiver as PreviewView
                val provider = preview.V

                provider.u(payload as SurfaceOrder)
            }
            20 -> {
                val actor = target as PreviewSurface

                val blocker = actor.pendingOrder
                // The pending order and surface are cleared only when the payload is that same
                // object by identity, so a stale order does not wipe a newer one. The pending
                // operation is finished and cleared either way.
                if (blocker != null && blocker === payload as SurfaceOrder?) {
                    actor.pendingOrder = null
                    actor.pendingSurface = null
                }
                val operation = actor.pendingOperation
                if (operation != null) {
                    operation.finish()
                    actor.pendingOperation = null
                }
            }
            21 -> ConstraintTrackingWorker.c(target as ConstraintTrackingWorker, payload as PendingResult)
            22 -> {
                val these = target as Runnable

                val queue = payload as SerialQueue
                // The queue schedules its next item in finally, so a task that throws still lets
                // the queue advance.
                try {
                    these.run()
                } finally {
                    queue.scheduleNext()
                }
            }
            23 -> WorkerWrapper.a(target as WorkerWrapper, payload as PendingResult)
            24 -> TimeLimiter.a(target as TimeLimiter, payload as StartStopToken)
            25 -> {
                val tracker = payload as ConstraintTracker
                ConstraintTracker.a(target as List<*>, tracker)
            }
            26 -> WorkForegroundRunnable.a(target as WorkForegroundRunnable, payload as SettableFuture<Boolean>)
            27 -> {
                val activity = target as ComponentActivity
                val component = payload as ActivityComponent
                // Registers a LifecycleHook built from the component and the activity with the
                // activity's lifecycle.
                activity.lifecycle.a(LifecycleHook(0, component, activity))
            }
            28 -> DefaultFirebaseAppCheck.a(target as DefaultFirebaseAppCheck, payload as AppCheckToken)
            else -> DefaultFirebaseAppCheck.g(target as DefaultFirebaseAppCheck, payload as TaskCompletionSource<String?>)
        }
    }
}
