/*
 * Many small deferred actions share one Runnable here. The first constructor always gives kind 2
 * and carries a capture error; the second takes any target and kind. Kind 2 is the error hop
 * posted by TaskDispatcher kind 7, and it hands the error to whichever single callback the request
 * has. Kind 18 runs loadEmojiFont, which fetches the font and builds the typeface and metadata
 * inside trace sections. It then reports the result or the failure to the loader's callback under
 * the loader's lock and finishes by cleaning up the loader.
 */
package app.dispatch

import android.os.Trace
import android.widget.TextView

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.provider.FontsContractCompat
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.emoji2.text.MetadataListReader
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.CoroutineWorker
import androidx.work.impl.workers.ConstraintTrackingWorker

import com.google.android.material.carousel.CarouselLayoutManager
import com.google.firebase.appcheck.internal.DefaultTokenRefresher
import com.google.firebase.installations.FirebaseInstallations
import com.bralaza.app.BaseCustomerActivity
import com.bralaza.app.CartActivity
import com.bralaza.app.ShopOwnerHomeActivity
import com.bralaza.app.SplashActivity
import com.bralaza.app.StaffQrActivity

import activity.ActivityTask
import activity.RunnableSlot
import camera.CameraCloseTask
import camera.CameraReopenTask
import capture.PictureRequest
import core.EmojiMetadata
import core.ManagedSurface
import core.PendingOperation
import files.FileMapper
import futures.ListFuture
import jobs.WorkerJob
import platform.Compat
import processing.EdgeNode
import processing.OutputMap
import processing.OutputNode
import processing.OutputSurface
import queue.WorkQueue
import scheduling.ScheduledJob
import tracing.TraceSupport
import typefaces.TypefaceFactory

// Runs one of several deferred actions on its target; kind selects the action.
class TaskRunnable : Runnable {
    /**
     * This untyped target is cast by each kind to the type that kind needs.
     */
    val task: Any?
    val kind: Int
    /**
     * The second constructor leaves this null, and kind 2 dereferences it with !!, so kind 2 must
     * be built with the first constructor.
     */
    val errors: ImageCaptureException?

    /**
     * Always produces kind 2; branch 2 hands the stored errors argument to the request's callback.
     */
    constructor(input: PictureRequest?, errors: ImageCaptureException?) {
        kind = 2
        task = input
        this.errors = errors
    }

    /**
     * This generic form serves every other kind.
     */
    constructor(input: Any?, kind: Int) {
        this.kind = kind
        task = input
        errors = null
    }

    override fun run() {
        when (kind) {
            0 -> {
                val weak = task as NonBlockingAnalyzer
                // Under the analyzer's lock the posted image is cleared, and any cached image is
                // taken and cleared before analyze runs. This keeps one cached image from being
                // analyzed twice. analyze is called while the lock is still held.
                synchronized(weak.lock) {
                    weak.postedImage = null
                    val pending = weak.cachedImage
                    if (pending != null) {
                        weak.cachedImage = null
                        weak.analyze(pending)
                    }
                }
            }
            1 -> (task as PendingWork).process()
            2 -> {
                val result = task as PictureRequest
                // Exactly one of the in-memory callback() and the on-disk otherCallback() must be
                // set; the error goes to that one.
                val res = result.callback() != null
                val other = result.otherCallback() != null
                // Both set or neither set gives equal booleans, which throws.
                if (res == other) throw IllegalStateException("One and only one callback is allowed.")
                if (res) result.callback()!!.onError(errors!!) else result.otherCallback()!!.onError(errors!!)
            }
            3 -> {
                val closeTask = task as CameraCloseTask
                // The close finishes only while the camera's state is still 2; if the state
                // changed after this was posted, the camera is left alone.
                if (closeTask.camera.state == 2) {
                    closeTask.camera.finishClose(false)
                }
            }
            4 -> {
                val closeTask = task as CameraReopenTask
                // The reopen happens only while the camera's state is still 4.
                if (closeTask.camera.state == 4) {
                    closeTask.camera.reopen()
                }
            }
            5 -> (task as ListFuture).cancel(true)
            6 -> {
                val imageWrapper = task as ScheduledJob
                // The job is not run here; a DeferredTask of kind 8 that wraps it is placed on the
                // job's own queue.
                val instance = DeferredTask(imageWrapper, 8)
                (imageWrapper.queue as WorkQueue).enqueue(instance)
            }
            7 -> {
                val illegal = Exception("Failed to snapshot: OpenGLRenderer not ready.")
                (task as CallbackToFutureAdapter.Completer<*>).setException(illegal)
            }
            8 -> (task as OutputSurface).close()
            9 -> {
                val wrapper = task as processing.SurfaceProcessor
                // released is set before checkRelease runs, so the check sees it.
                wrapper.released = true
                wrapper.checkRelease()
            }
            10 -> (task as Releaser).release()
            11 -> (task as EdgeNode).invalidate()
            12 -> (task as ManagedSurface).release()
            13 -> {
                val camera = task as BoundTask
                // A null map skips the loop. Otherwise each output node is released, with a
                // main-thread check, and then marked released.
                val internal = camera.target as OutputMap?
                if (internal != null) {
                    (internal.values as Collection<OutputNode>).forEach { client ->
                        Checks.checkMainThread()
                        client.release()
                        client.released = true
                    }
                }
            }
            14 -> (task as PendingOperation).finish()
            15 -> (task as CarouselLayoutManager).refreshKeylineState()
            16 -> ConstraintTrackingWorker.b(task as ConstraintTrackingWorker)
            17 -> ConstraintTrackingWorker.a(task as WorkerJob)
            18 -> loadEmojiFont()
            19 -> {
                val owner = task as ProcessLifecycleOwner
                // ON_PAUSE is dispatched before the ON_STOP check, so one run can send both events
                // in that order.
                val resumed: Int = owner.resumedCounter
                val registry = owner.registry
                // ON_PAUSE is sent only when resumedCounter is zero, and pauseSent records that the
                // pause was sent.
                if (resumed == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // ON_STOP needs both a zero startedCounter and an earlier pause, so a stop is never
                // sent without a pause before it.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            20 -> CoroutineWorker.a(task as CoroutineWorker)
            21 -> {
                val slot = task as RunnableSlot
                val pending = slot.runnable
                // The slot's runnable is cleared only after it returns; if it throws, it stays in
                // the slot.
                if (pending != null) {
                    pending.run()
                    slot.runnable = null
                }
            }
            22 -> ActivityTask.execute(task as ActivityTask)
            23 -> DefaultTokenRefresher.b(task as DefaultTokenRefresher)
            24 -> FirebaseInstallations.d(task as FirebaseInstallations)
            25 -> BaseCustomerActivity.updateLabel(task as TextView)
            26 -> CartActivity.refreshCart(task as CartActivity)
            27 -> ShopOwnerHomeActivity.stopRefreshing(task as SwipeRefreshLayout)
            28 -> SplashActivity.proceed(task as SplashActivity)
            else -> StaffQrActivity.refreshQr(task as StaffQrActivity)
        }
    }

    /**
     * Everything after the first callback check sits in one try. A bad result code, a missing file
     * or typeface, or any failure while reading metadata therefore ends in onFailed.
     */
    private fun loadEmojiFont() {
        val loader = task as FontRequestEmojiCompatConfig.FontRequestMetadataLoader
        synchronized(loader.mLock) {
            // Returns early with no callback and without calling cleanUp() when there is no
            // listener to tell.
            if (loader.mCallback == null) return
        }

        try {
            val result = loader.retrieveFontInfo()
            val resultCode = result.resultCode
            if (resultCode == FontsContractCompat.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                synchronized(loader.mLock) {
                }
            }
            // Any code other than OK, FONT_UNAVAILABLE included, throws here; for example, a code
            // of 1 gives "fetchFonts result is not OK. (1)".
            if (resultCode != FontsContractCompat.Columns.RESULT_CODE_OK) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }

            // Each Trace.beginSection is matched on both paths. The outer section is ended after
            // the block on success and in this catch on failure. The typeface section ends in its
            // finally, and the metadata section ends after creation or in its own catch.
            val metadata = try {
                val creator = TraceSupport.mode
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val context = loader.mContext
                val fonts = arrayOf(result)
                Compat.beginSection("TypefaceCompat.createFromFontInfo")
                val typeface = try {
                    TypefaceFactory.impl.createTypeface(context, fonts, 0)
                } finally {
                    Trace.endSection()
                }
                // The font file is mapped from the result's URI; a null file or a null typeface
                // ends in "Unable to open file."
                val file = FileMapper.map(loader.mContext, result.uri)
                if (file == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                Trace.beginSection("EmojiCompat.MetadataRepo.create")
                val repo = try {
                    EmojiMetadata(typeface, MetadataListReader.read(file))
                } catch (failure: Throwable) {
                    Trace.endSection()
                    throw failure
                }
                Trace.endSection()
                repo
            } catch (failure: Throwable) {
                Trace.endSection()
                throw failure
            }
            Trace.endSection()
            synchronized(loader.mLock) {
                // The callback is read again under the lock rather than reused from the first
                // check, so a callback cleared during the fetch gets nothing.
                val callback = loader.mCallback
                if (callback != null) {
                    callback.onLoaded(metadata)
                }
            }
            // cleanUp() runs on both the success and the failure path.
            loader.cleanUp()
        } catch (error: Throwable) {
            synchronized(loader.mLock) {
                // The failure path also reads the callback under the lock, so a cleared callback
                // gets no onFailed.
                val callback = loader.mCallback
                if (callback != null) {
                    callback.onFailed(error)
                }
            }
            loader.cleanUp()
        }
    }
}
