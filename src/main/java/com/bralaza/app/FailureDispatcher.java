/*
 * Lets five screens share one OnFailureListener class. When a Task fails, each instance casts its
 * stored view and host to the types its kind expects. It then passes them with the exception to
 * that screen's static handler.
 */
package com.bralaza.app;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.button.MaterialButton;

// Shared failure listener: kind selects which screen handles the error.
public final class FailureDispatcher implements OnFailureListener {

    public final int kind;
    /**
     * Holds a MaterialButton for kinds 0 to 3 and a ProgressBar for any other kind.
     */
    public final View view;
    /**
     * Holds the owning activity, or a TextView for the default kind. It is typed as
     * KeyEvent.Callback because both Activity and View implement that interface.
     */
    public final KeyEvent.Callback host;

    public FailureDispatcher(View view, KeyEvent.Callback host, int kind) {
        this.kind = kind;
        this.view = view;
        this.host = host;
    }

    /**
     * Form for button-based kinds; note host comes before the button here, unlike the other
     * constructor.
     */
    public FailureDispatcher(AppCompatActivity host, MaterialButton button, int kind) {
        this.kind = kind;
        this.host = host;
        this.view = button;
    }

    @Override
    public final void onFailure(Exception e) {
        switch (kind) {
            case 0:
                AddProductActivity.onSaveFailed((MaterialButton) view,
                        (AddProductActivity) host, e);
                return;
            case 1:
                EditProductActivity.onUpdateFailed((EditProductActivity) host,
                        (MaterialButton) view, e);
                return;
            case 2:
                ProductListActivity.showQtyUpdateFailedSnack((ProductListActivity) host,
                        (MaterialButton) view, e);
                return;
            case 3:
                ShopSetupWizardActivity.onSaveFailure((MaterialButton) view,
                        (ShopSetupWizardActivity) host, e);
                return;
            default:
                StaffQrActivity.onStaffQrFailure((ProgressBar) view, (TextView) host, e);
                return;
        }
    }
}
