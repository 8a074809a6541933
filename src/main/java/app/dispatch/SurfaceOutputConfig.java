/*
 * Supplies a DeferrableSurface whose surface future depends on `kind`. Kind 0 forwards a
 * SurfaceRequest's pending surfaceFuture, with PRIVATE format and the given size. Kind 1 wraps an
 * existing Surface in an already-completed future.
 */
package app.dispatch;

import android.graphics.ImageFormat;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.impl.utils.futures.Futures;

import cameraimpl.DeferrableSurface;

import com.google.common.util.concurrent.ListenableFuture;

public final class SurfaceOutputConfig extends DeferrableSurface {

    public final int kind;
    public final Object source;

    public SurfaceOutputConfig(SurfaceRequest other, Size size) {
        super(size, ImageFormat.PRIVATE);
        kind = 0;
        source = other;
    }

    @Override
    public ListenableFuture getSurfaceFuture() {
        switch (kind) {
            case 0: {
                // The request's future completes only when that request's surface does.
                return ((SurfaceRequest) this.source).surfaceFuture;
            }
            default: {
                // Kind 1 always has a ready Surface, so the future is complete on return.
                Surface surfacePlaceHolder = (Surface) this.source;
                return Futures.immediateFuture(surfacePlaceHolder);
            }
        }
    }

    public SurfaceOutputConfig(Surface surface, Size size, int format) {
        super(size, format);
        kind = 1;
        this.source = surface;
    }

    /**
     * Uses the superclass's no-argument constructor, so size and format come from
     * DeferrableSurface's defaults.
     */
    public SurfaceOutputConfig(Surface surface) {
        super();
        kind = 1;
        this.source = surface;
    }
}
