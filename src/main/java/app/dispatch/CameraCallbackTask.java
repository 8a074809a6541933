/*
 * Serves as one callback object for several unrelated interfaces, using `kind` plus an untyped
 * `target` and `payload` that each method casts to the types it expects. The switching methods
 * (onImageAvailable, onRefresh, flushPending, attachCompleter) pick a branch by `kind` and send
 * every unmatched value to their default branch. The others (applyToDatabase, apply, onCancel)
 * ignore `kind` entirely. A caller must therefore build each instance with the `kind`, target and
 * payload that match the one interface method it will be invoked through. A mismatch surfaces only
 * at call time, as a ClassCastException.
 */
package app.dispatch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.Surface;

import androidx.camera.core.Logger;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.core.impl.utils.futures.AsyncFunction;
import androidx.camera.core.impl.utils.futures.FutureChain;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bralaza.app.CustomerHomeActivity;
import com.bralaza.app.ShopOwnerHomeActivity;
import com.bralaza.app.StaffScanActivity;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import callback.CompleterCallback;
import camera2.SyncCaptureSessionBase;
import cameraimpl.DeferrableSurface;
import cameraimpl.ImageProvider;
import cameraimpl.ImageProviderListener;
import cameraimpl.ProcessorTask;
import cameraimpl.SurfaceClosedException;
import cancellation.OnCancelListener;
import futures.CallbackListener;
import futures.ImmediateFuture;
import metrics.DropReason;
import persistence.DatabaseFunction;
import persistence.EventStore;
import persistence.EventStoreConfig;
import persistence.Metadata;
import persistence.PersistedEvent;
import persistence.SimplePersistedEvent;
import preview.TextureViewImpl;
import processing.GlSurfaceProcessor;
import refresh.RefreshListener;
import runtime.EventBuilder;
import runtime.TransportContext;
import runtime.TransportContextBuilder;
import scheduling.FallbackTask;
import scheduling.Uploader;
import sync.CriticalSection;
import transition.Transition;
import transport.Priority;

public final class CameraCallbackTask implements CallbackToFutureAdapter.Resolver, ImageProviderListener, CriticalSection, DatabaseFunction, RefreshListener, OnCancelListener, AsyncFunction {

    /**
     * Branch selector. The shown code matches 1 in onImageAvailable, 11 in onRefresh, 4 in
     * flushPending, and 0, 2, 6 and 8 in attachCompleter.
     */
    public final int kind;
    /**
     * Receiver whose concrete type depends on `kind` and on the interface method called. It is
     * cast without checks.
     */
    public final Object target;
    public final Object payload;

    public CameraCallbackTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Fills one batch of at most loadBatchSize events. It first loads events for the payload's
     * TransportContext, then tops up from the same backend at each other priority. Finally it
     * merges rows from event_metadata into the matching events.
     */
    @Override public Object applyToDatabase(Object database) {
        SQLiteDatabase db = (SQLiteDatabase) database;
        EventStore this_ = (EventStore) this.target;
        EventStoreConfig builder = this_.config;
        int remainingEvents = builder.loadBatchSize;

        TransportContext current = (TransportContext) this.payload;

        ArrayList<PersistedEvent> events = this_.loadEvents(db, current, remainingEvents);

        // Walks priorities in enum declaration order. The context's own priority is skipped
        // because its events were already loaded.
        for (Priority priority : Priority.values()) {
            int j = events.size();

            if (priority == current.getPriority()) {
                continue;
            }

            // Room left is recomputed from the growing list. For example, with loadBatchSize 10
            // and 4 events loaded first, the next priority may load up to 6.
            remainingEvents = builder.loadBatchSize - j;

            // Stops once the batch is full, so later priorities are never queried.
            if (remainingEvents <= 0) {
                break;
            }

            // The builder is seeded with DEFAULT, then overwritten by the loop's priority after
            // the null checks.
            TransportContextBuilder partialBiulder = new TransportContextBuilder();
            partialBiulder.priority = Priority.DEFAULT;
            String str = current.getBackendName();

            if (str == null) {
                throw new NullPointerException("Null backendName");
            }

            partialBiulder.backendName = str;
            if (priority == null) {
                throw new NullPointerException("Null priority");
            }

            partialBiulder.priority = priority;
            // Copying the extras along with the backend name limits the extra loads to events for
            // the same backend and extras.
            partialBiulder.extras = current.getExtras();

            events.addAll(this_.loadEvents(
                    db,
                    partialBiulder.build(),
                    remainingEvents
            ));
        }

        Map<Long, Set<Metadata>> metadataMap = new HashMap<>();

        // Builds a SQL filter from the loaded ids. For example, ids 5 and 9 give "event_id IN
        // (5,9)", with commas only between ids.
        StringBuilder sb = new StringBuilder("event_id IN (");

        for (int k = 0; k < events.size(); k++) {
            sb.append(events.get(k).getId());
            if (k < events.size() - 1) {
                sb.append(',');
            }
        }

        sb.append(')');

        Cursor cursor = db.query(
                "event_metadata",
                new String[]{"event_id", "name", "value"},
                sb.toString(),
                null, null, null, null
        );

        try {

            // Groups metadata rows by event id, creating each event's set on its first row.
            while (cursor.moveToNext()) {

                long event_id = cursor.getLong(0);

                Set<Metadata> row = metadataMap.get(event_id);

                if (row == null) {
                    row = new HashSet<>();
                    metadataMap.put(event_id, row);
                }

                row.add(
                        new Metadata(cursor.getString(1), cursor.getString(2))
                );
            }

        } finally {
            // Closes the cursor even if reading a row throws.
            cursor.close();
        }

        // ListIterator.set replaces entries in place, so order and count stay the same. Events
        // with no metadata rows are left as loaded.
        ListIterator<PersistedEvent> listIterator = events.listIterator();

        while (listIterator.hasNext()) {

            PersistedEvent old = listIterator.next();

            if (metadataMap.containsKey(old.getId())) {

                EventBuilder eventBuilder = old.getEvent().toBuilder();

                for (Metadata metadata : metadataMap.get(old.getId())) {
                    eventBuilder.addMetadata(metadata.key, metadata.value);
                }

                // The rebuilt event keeps the old id and transport context and differs only by the
                // added metadata.
                listIterator.set(
                        new SimplePersistedEvent(
                        old.getId(),
                                old.getTransportContext(),
                                eventBuilder.build()
                        )
                );
            }
        }

        return events;
    }

    /**
     * The provider goes into payload and cameraX into target, which is where the default branch of
     * attachCompleter reads them.
     */
    public CameraCallbackTask(androidx.camera.lifecycle.d_2 provider, CameraX cameraX) {
        this.kind = 10;
        this.payload = provider;
        this.target = cameraX;
    }

    /**
     * Checks the surfaces gathered for a capture session. The target is used only in the log line.
     * The payload is the list of DeferrableSurface in the same order as the input.
     */
    @Override
    public ListenableFuture apply(Object input) {
        List<Surface> surfaces = (List<Surface>) input;
        SyncCaptureSessionBase capturedTask = (SyncCaptureSessionBase) this.target;
        Logger.d("SyncCaptureSessionBase", "[" + capturedTask + "] getSurface...done");

        // Ensure the surfaces were not released.
        if( surfaces.contains(null)) {
            // The position of the first null picks the DeferrableSurface at the same position, so
            // it is the one reported in the SurfaceClosedException.
            final int indexOfNulledSurface = surfaces.indexOf(null);
            List<DeferrableSurface> outputConfigs = (ArrayList<DeferrableSurface>) this.payload;
            final DeferrableSurface outputConfig = outputConfigs.get(indexOfNulledSurface);
            SurfaceClosedException deferrableSurfaceClosedThrowable = new SurfaceClosedException(
                    "Surface closed",
                    outputConfig);
            // Returns an already-failed future instead of throwing, so the error travels along the
            // future chain.
            return new ImmediateFuture(deferrableSurfaceClosedThrowable, 1);
        }

        // The null check runs first, so an empty list is reached only when no entry is null. It
        // fails with IllegalArgumentException.
        if (surfaces.isEmpty()) {
            IllegalArgumentException exeption = new IllegalArgumentException("Unable to open capture session without surfaces");
            return new ImmediateFuture(exeption, 1);
        }

        // On success the same list is passed through unchanged.
        return Futures.immediateFuture(surfaces);
    }

    @Override
    public void onImageAvailable(ImageProvider t) {
        switch (kind) {
            case 1: {
                ForwardingImageProvider newPipeLayer = (ForwardingImageProvider) this.target;
                ImageProviderListener childCallBack = (ImageProviderListener) this.payload;
                childCallBack.onImageAvailable(newPipeLayer);
                break;
            }
            default: {
                CompletionCallback newSurfaceProcessorNode = (CompletionCallback) this.target;
                ImageProviderListener childCallBack = (ImageProviderListener) this.payload;
                childCallBack.onImageAvailable(newSurfaceProcessorNode);
            }
        }
    }

    /**
     * With kind 11 the customer home handles the refresh; any other kind goes to the shop owner
     * home. Both static helpers receive the SwipeRefreshLayout.
     */
    @Override public void onRefresh() {
        switch (kind) {
            case 11: {
                CustomerHomeActivity customerHomeActivity = (CustomerHomeActivity) this.target;
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) this.payload;

                CustomerHomeActivity.onRefreshHome(customerHomeActivity, refreshLayout);
                break;
            }
            default: {
                ShopOwnerHomeActivity shopOwnerHomeActivity = (ShopOwnerHomeActivity) this.target;
                SwipeRefreshLayout r = (SwipeRefreshLayout) this.payload;

                ShopOwnerHomeActivity.hideRefreshAfterDelay(shopOwnerHomeActivity, r);
            }
        }
    }

    /**
     * With kind 4 the target is an Uploader whose event store deletes the ids in the payload. Any
     * other kind records each map entry as dropped events. It returns null in every case.
     */
    @Override public Object flushPending() {

        switch (kind) {
            case 4: {
                EventStore this_ = (EventStore) ((Uploader) this.target).eventStore;
                Iterable<Object> eventIds = (Iterable<Object>) this.payload;
                // An empty id collection skips the DELETE entirely, so no statement is built from
                // an empty list.
                if (eventIds.iterator().hasNext()) {
                    String sql = "DELETE FROM events WHERE _id in " +
                            EventStore.toIdList(eventIds);
                    SQLiteDatabase db = this_.getDatabase();
                    db.compileStatement(sql).execute();
                }
                break;
            }
            default: {
                Uploader this_ = (Uploader) this.target;

                HashMap<String, Integer> currentPayload =
                        (HashMap<String, Integer>) this.payload;

                for (Map.Entry<String, Integer> entry : currentPayload.entrySet()) {

                    // The Integer count is unboxed and widened to long. A null map value would
                    // throw NullPointerException here.
                    long id = entry.getValue();
                    // Every entry is recorded under the same INVALID_PAYLOD reason, keyed by its
                    // source name.
                    DropReason reason = DropReason.INVALID_PAYLOD;
                    String source = entry.getKey();

                    ((EventStore) this_.metricsStore)
                            .recordDroppedEvents(id, reason, source);
                }
                break;
            }
        }

        return null;
    }

    /**
     * Cancels the transition before running the payload task, so that task runs after cancellation
     * has been requested.
     */
    @Override public void onCancel() {
        Transition current = (Transition) this.target;
        current.cancel();
        androidx.fragment.app.j_2 localTask = (androidx.fragment.app.j_2) this.payload;
        localTask.run();
    }

    /**
     * Starts work that will later finish the completer, and returns a string tag naming the
     * pending operation.
     */
    @Override public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (kind) {
            case 0: {
                CameraX this_ = (CameraX) this.target;
                Executor cameraExecutor = this_.cameraExecutor;
                // elapsedRealtime is monotonic, so the init step can measure elapsed time even if
                // the wall clock changes.
                final long initializeStartTime = SystemClock.elapsedRealtime();
                StaffScanActivity applicationContext = (StaffScanActivity) this.payload;
                // Initialization runs on the camera executor, which is also handed to the step for
                // its later work.
                cameraExecutor.execute(new CameraInitStep(this_, applicationContext, cameraExecutor, completer, initializeStartTime, 0));
                return "CameraX initInternal";
            }
            case 2: {
                SurfaceRequest scd = (SurfaceRequest) this.target;
                ((AtomicReference) this.payload).set(completer);
                return "SurfaceRequest-surface-recreation(" + scd.hashCode() + ")";
            }
            case 6: {
                GlSurfaceProcessor processor = (GlSurfaceProcessor) this.target;

                // The renderer setup runs through executeSafely with a FallbackTask alongside, and
                // the ProcessorTask receives the completer.
                processor.executeSafely(
                        new ProcessorTask(
                                processor, (RendererConfig) this.payload,
                                completer, 4),
                        new FallbackTask(1));
                return "Init GlRenderer";
            }
            case 8: {
                TextureViewImpl texureViewImpl = (TextureViewImpl) this.target;
                Logger.d("TextureViewImpl", "Surface set on Preview.");
                SurfaceRequest surfaceRequest = texureViewImpl.surfaceRequest;
                // A direct executor runs the termination callback on whatever thread ends the
                // surface's use. That callback wraps the completer.
                Executor directExecutor = CameraXExecutors.directExecutor();
                CompleterCallback terminationAction = new CompleterCallback(completer, 2);
                Surface surface = (Surface) this.payload;
                surfaceRequest.provideSurface(surface, directExecutor, terminationAction);
                return "provideSurface[request=" + texureViewImpl.surfaceRequest
                        + " surface=" + surface + "]";
            }
            default: {
                // Reached through the provider constructor's kind 10, which no case matches.
                androidx.camera.lifecycle.d_2 processCamera = (androidx.camera.lifecycle.d_2) payload;
                CameraX this_ = (CameraX) target;

                // Chain CameraX initialization after the shutdown future, under the provider's lock
                synchronized (processCamera.a) {
                    // The chain starts from the provider's shutdown future (field d), so
                    // initialization waits until a previous CameraX has finished shutting down.
                    FutureChain shutdownFuture = FutureChain.from(processCamera.d);

                    // InitFunction runs only after the chain's source future succeeds. The direct
                    // executor runs it on the completing thread.
                    shutdownFuture = Futures.transformAsync(
                            shutdownFuture,
                            new InitFunction(
                                    this_,
                                    14
                            ),
                            CameraXExecutors.directExecutor()
                    );

                    CompletionCallback task = new CompletionCallback(
                            17,
                            completer,
                            this_
                    );

                    // The listener passes the chain's outcome to the CompletionCallback, which
                    // owns the completer.
                    shutdownFuture.addListener(new CallbackListener(
                            0, shutdownFuture, task), CameraXExecutors.directExecutor());

                }
                return "ProcessCameraProvider-initializeCameraX";
            }
        }
    }
}
