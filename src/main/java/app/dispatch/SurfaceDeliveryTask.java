package app.dispatch;

import android.view.Surface;

import function.Consumer;

/**
 * Hands a SurfaceResult for the surface to the callback. Kind 0 builds it with code 3, and every
 * other kind with code 4.
 */
public final class SurfaceDeliveryTask implements Runnable {

    public final int kind;
    public final Surface preparedModel;
    public final Consumer callback;

    public SurfaceDeliveryTask(Consumer reason, Surface source, int kind) {
        this.kind = kind;
        this.callback = reason;
        this.preparedModel = source;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SurfaceResult provided = new SurfaceResult(3, preparedModel);
                callback.accept(provided);
                break;
            }
            default: {
                SurfaceResult incompatible = new SurfaceResult(4, preparedModel);
                callback.accept(incompatible);
            }
        }
    }
}
