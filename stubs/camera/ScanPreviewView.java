// Stand-in for the camera preview with QR decoding (a CameraX PreviewView whose frames an image
// analyzer hands to a barcode decoder): there is no camera here. The view shows nothing; a run hands
// in the text a scanner would have decoded from a frame through deliver(text), and the listener the
// screen set receives it on the calling thread, as an analyzer's result callback would.
package camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScanPreviewView extends FrameLayout {

    public interface OnScanListener {
        void onScan(String text);
    }

    private OnScanListener listener;

    public ScanPreviewView(Context context) {
        super(context);
    }

    public ScanPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScanListener(OnScanListener listener) {
        this.listener = listener;
    }

    /** One decoded QR code, as the decoder would report it; ignored while no listener is set. */
    public void deliver(String text) {
        OnScanListener l = listener;
        if (l != null) l.onScan(text);
    }
}
