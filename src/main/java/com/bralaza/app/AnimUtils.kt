/*
 * Plays short one-shot animations on a single view: fades, scale bounces, a horizontal shake and a
 * slide up from below. Each function starts its animation at once and returns, and the object
 * keeps no state between calls.
 */
package com.bralaza.app

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.OvershootInterpolator

object AnimUtils {

    fun fadeIn(view: View, duration: Long = 300L) {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(duration).start()
    }

    fun fadeOut(view: View, duration: Long = 250L) {
        view.animate()
            .alpha(0f)
            .setDuration(duration)
            .withEndAction { view.visibility = View.GONE; view.alpha = 1f }
            .start()
    }

    fun popBounce(view: View, scale: Float = 1.2f, duration: Long = 250L) {
        // Keyframes 1 → scale → 1 grow the view and bring it back to normal size; with the default
        // 1.2 it peaks at 120%.
        val scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, scale, 1f)
        val scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, scale, 1f)
        AnimatorSet().apply {
            playTogether(scaleX, scaleY)
            this.duration = duration
            interpolator = OvershootInterpolator(2f)
            start()
        }
    }

    fun pressScale(view: View) {
        val sx = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.92f, 1f)
        val sy = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.92f, 1f)
        AnimatorSet().apply {
            playTogether(sx, sy)
            duration = 200L
            start()
        }
    }

    fun shake(view: View) {
        val shakeAnim = ObjectAnimator.ofFloat(
            view, View.TRANSLATION_X,
            0f, -10f, 10f, -8f, 8f, -5f, 5f, 0f   // damped oscillation that ends back at 0
        )
        shakeAnim.duration = 400L
        shakeAnim.start()
    }

    fun slideInBottom(view: View, duration: Long = 300L) {
        // The view's current height is the starting offset; before layout the height is 0, so the
        // view just appears without sliding.
        view.translationY = view.height.toFloat()
        view.visibility = View.VISIBLE
        view.animate()
            .translationY(0f)
            .setDuration(duration)
            .setInterpolator(OvershootInterpolator(1f))
            .start()
    }
}
