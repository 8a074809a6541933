/*
 * Shows the order confirmation with a shortened order ID and the total, plays a scale animation on
 * the check card, and then reveals the other views one after another. Back, View Orders and Home
 * each start their target screen with CLEAR_TOP and SINGLE_TOP and finish this screen, so the user
 * cannot return to it.
 */
package com.bralaza.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

class OrderSuccessActivity : AppCompatActivity() {
    
    /**
     * Back leads to customer home rather than the screen that opened this one.
     */
    override fun onBackPressed() { val i = Intent(this, CustomerHomeActivity::class.java); i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP; startActivity(i); finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_order_success)
        // Missing extras fall back to an empty ID and a total of 0.0.
        val orderId = intent.getStringExtra("ORDER_ID") ?: ""; val total = intent.getDoubleExtra("TOTAL", 0.0)
        
        // ─── Animated Check Mark ───
        val cardCheck = findViewById<MaterialCardView>(R.id.cardCheck)
        val tvTitle = findViewById<TextView>(R.id.tvSuccessTitle)
        val tvSub = findViewById<TextView>(R.id.tvSuccessSubtitle)
        val cardSummary = findViewById<MaterialCardView>(R.id.cardSummary)
        val tvOrderId = findViewById<TextView>(R.id.tvOrderId)
        val tvTotal = findViewById<TextView>(R.id.tvSuccessTotal)
        val btnOrders = findViewById<MaterialButton>(R.id.btnViewOrders)
        val btnHome = findViewById<MaterialButton>(R.id.btnBackHome)

        // Example: "abc123def456" gives "#23DEF456", and an empty ID shows just "#".
        tvOrderId.text = "#" + orderId.takeLast(8).uppercase()
        // Uses the default locale for formatting; a total of 0.0 shows as "₹0.00".
        tvTotal.text = "₹" + String.format("%.2f", total)

        // Animate card check with scale
        val scaleIn = 1f
        // The target scale is 1, and the remaining views start animating only when this finishes,
        // through withEndAction.
        cardCheck.animate().scaleX(scaleIn).scaleY(scaleIn).setDuration(500)
            .setInterpolator(OvershootInterpolator(1.5f))
            .withEndAction { animateViews(tvTitle, tvSub, cardSummary, btnOrders, btnHome) }.start()

        btnOrders.setOnClickListener { openRequests(this, it) }
        btnHome.setOnClickListener { openHome(this, it) }
    }

    companion object {
        @JvmStatic fun openRequests(activity: OrderSuccessActivity, view: View) { val i = Intent(activity, CustomerRequestsActivity::class.java); i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP; activity.startActivity(i); activity.finish() }
        @JvmStatic fun openHome(activity: OrderSuccessActivity, view: View) { val i = Intent(activity, CustomerHomeActivity::class.java); i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP; activity.startActivity(i); activity.finish() }
        /**
         * Delays run i*80ms: title 0, subtitle 80, summary 160, orders 240, home 320. Each view
         * fades to full alpha and rises 16px from where it currently is.
         */
        private fun animateViews(tvTitle: TextView, tvSub: TextView, cardSummary: MaterialCardView, btnOrders: MaterialButton, btnHome: MaterialButton) { listOf<View>(tvTitle, tvSub, cardSummary, btnOrders, btnHome).forEachIndexed { i, v -> v.animate().alpha(1f).translationYBy(-16f).setStartDelay((i * 80).toLong()).setDuration(300).start() } }
    }
}
