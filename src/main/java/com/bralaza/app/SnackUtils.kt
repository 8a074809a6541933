package com.bralaza.app

import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar

/**
 * Standard snackbar helpers.
 *
 * Usage:
 *   SnackUtils.success(view, "Order saved!")
 *   SnackUtils.error(view, "Something went wrong.")
 *   SnackUtils.info(view, "Syncing data…")
 *   SnackUtils.warn(view, "Network not available")
 */
object SnackUtils {

    /** Snackbar for positive / success confirmations. */
    fun success(view: View, message: String) {
        // Success and info look identical: same short duration, dark primary background and
        // on-primary text.
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).apply {
            setBackgroundTint(ContextCompat.getColor(view.context, R.color.scn_primary_dark))
            setTextColor(ContextCompat.getColor(view.context, R.color.scn_text_on_primary))
            show()
        }
    }

    /** Snackbar for errors and failures. Shown longer. */
    fun error(view: View, message: String) {
        // Errors stay up for LENGTH_LONG, on the error color with on-primary text.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).apply {
            setBackgroundTint(ContextCompat.getColor(view.context, R.color.scn_error))
            setTextColor(ContextCompat.getColor(view.context, R.color.scn_text_on_primary))
            show()
        }
    }

    /** Snackbar for neutral / informational messages. */
    fun info(view: View, message: String) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).apply {
            setBackgroundTint(ContextCompat.getColor(view.context, R.color.scn_primary_dark))
            setTextColor(ContextCompat.getColor(view.context, R.color.scn_text_on_primary))
            show()
        }
    }

    /** Snackbar for warnings / non-blocking issues. Shown longer. */
    fun warn(view: View, message: String) {
        // Unlike the other helpers, warnings use the primary text color rather than on-primary, to
        // suit the warning background; duration is LENGTH_LONG like errors.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).apply {
            setBackgroundTint(ContextCompat.getColor(view.context, R.color.scn_warning))
            setTextColor(ContextCompat.getColor(view.context, R.color.scn_text_primary))
            show()
        }
    }
}
