/*
 * Reports a surface outcome to a consumer. When run, it wraps the surface in a SurfaceResult and
 * hands it to the callback: kind 0 reports the surface as already provided, and any other kind
 * reports that no surface will be provided.
 */
package app.dispatch;

import static androidx.camera.core.SurfaceRequest.Result.RESULT_SURFACE_ALREADY_PROVIDED;
import static androidx.camera.core.SurfaceRequest.Result.RESULT_WILL_NOT_PROVIDE_SURFACE;

import android.view.Surface;

import function.Consumer;

public final class SurfaceDeliveryTask implements Runnable {

    public final int kind;
    public final Surface surface;
    public final Consumer callback;

    public SurfaceDeliveryTask(Consumer callback, Surface surface, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.surface = surface;
    }

    @Override
    public final void run() {
        // Only 0 is matched, so every other kind value produces the will-not-provide result.
        switch (kind) {
            case 0: {
                SurfaceResult provided = new SurfaceResult(RESULT_SURFACE_ALREADY_PROVIDED, surface);
                callback.accept(provided);
                break;
            }
            default: {
                SurfaceResult notProvided = new SurfaceResult(RESULT_WILL_NOT_PROVIDE_SURFACE, surface);
                callback.accept(notProvided);
            }
        }
    }
}
