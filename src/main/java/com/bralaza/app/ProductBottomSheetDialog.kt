/*
 * Builds and shows a bottom sheet for one product. It fills in the price and shop text and lets
 * the user pick a quantity. That quantity is capped by the stock minus what the cart already
 * holds, and the choice is sent to CartManager as a CartItem. The chosen quantity lives in
 * selectedQty, which the plus, minus and request listeners share. When the product is unavailable,
 * the quantity and request controls are hidden, and a restock note and a notify-me button backed
 * by Firebase are added instead.
 */
package com.bralaza.app

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog

class ProductBottomSheetDialog(
    private val ctx: Context,
    private val product: ProductResult
) {
    /**
     * Starts at 1 and changes only through the plus and minus listeners, so the request carries at
     * least 1.
     */
    private var selectedQty = 1

    fun show() {
        val dialog = BottomSheetDialog(ctx)
        val view = LayoutInflater.from(ctx).inflate(AppResources.layout.bottom_sheet_product, null)
        dialog.setContentView(view)

        val tvName = view.findViewById<TextView>(AppResources.id.tvName)
        val tvPrice = view.findViewById<TextView>(AppResources.id.tvPriceQty)
        val tvShop = view.findViewById<TextView>(AppResources.id.tvShop)
        val tvQty = view.findViewById<TextView>(AppResources.id.tvSelectedQty)
        val btnMinus = view.findViewById<Button>(AppResources.id.btnMinus)
        val btnPlus = view.findViewById<Button>(AppResources.id.btnPlus)
        val btnRequest = view.findViewById<Button>(AppResources.id.btnRequest)

        tvName.text = product.name
        // Price row — show the discounted price if a discount is active
        val effectivePrice: Double
        // Dividing by 100.0 keeps the Int percent from being cut to zero. For a price of 200 and
        // 25 percent, effectivePrice is 200 * 0.75 = 150.00.
        if (product.discountPercent > 0) {
            effectivePrice = product.price * (1 - product.discountPercent / 100.0)
            // In String.format, %% prints a literal percent sign; the unit and stock are put in by
            // the string template before formatting.
            tvPrice.setText(String.format(
                "₹%.2f / ${product.unit} (${product.discountPercent}%% OFF) · ${product.qty} ${product.unit} available",
                effectivePrice
            ))
        } else {
            effectivePrice = product.price
            tvPrice.setText("${UnitHelper.formatPrice(product.price)} / ${product.unit} · ${product.qty} ${product.unit} available")
        }
        tvShop.text = "${product.shopName} · ${product.market}"
        tvQty.text = "$selectedQty ${product.unit}"

        // Compute cart demand for this product to cap "+"
        val cartDemand = CartManager.getItems().firstOrNull { it.productId == product.productId }?.qty ?: 0
        // Clamped at 0. With 10 in stock and 12 already in the cart, the cap is 0, so every plus
        // tap takes the shake-and-message path.
        val maxSelectable = (product.qty - cartDemand).coerceAtLeast(0)

        btnPlus.setOnClickListener {
            if (selectedQty < maxSelectable) {
                selectedQty++
                tvQty.setText("$selectedQty ${product.unit}")
                AnimUtils.popBounce(tvQty)
            } else {
                AnimUtils.shake(tvQty)
                val msg = ctx.getString(AppResources.string.cart_max_stock_detail, product.qty, cartDemand)
                SnackUtils.info(view, msg)
            }
        }

        btnMinus.setOnClickListener {
            // Keeps the quantity at 1 or more; taps at 1 do nothing.
            if (selectedQty > 1) {
                selectedQty--
                tvQty.setText("$selectedQty ${product.unit}")
                AnimUtils.popBounce(tvQty)
            }
        }

        btnRequest.setOnClickListener {
            AnimUtils.pressScale(it)
            // Uses effectivePrice, so any discount is carried into the cart item, and records the
            // full stock rather than maxSelectable.
            val item = CartItem(
                productId = product.productId,
                productName = product.name,
                price = effectivePrice,
                qty = selectedQty,
                unit = product.unit,
                shopOwnerUid = product.shopOwnerUid,
                shopName = product.shopName,
                market = product.market,
                availableStock = product.qty
            )
            val added = CartManager.addItem(item)
            // A false result keeps the sheet open and shows the one-shop-only warning.
            if (added) {
                SnackUtils.success(view, ctx.getString(AppResources.string.cart_item_added))
                dialog.dismiss()
            } else {
                SnackUtils.warn(view, ctx.getString(AppResources.string.cart_one_shop_only))
            }
        }

        // Handle unavailable products: show expected restock and hide buy buttons
        if (!product.available) {
            btnMinus.visibility = android.view.View.GONE
            btnPlus.visibility = android.view.View.GONE
            tvQty.visibility = android.view.View.GONE
            btnRequest.visibility = android.view.View.GONE

            // The inflated root must be a LinearLayout, because the note and the button are
            // appended to it through a cast that would otherwise throw.
            val unavailText = android.widget.TextView(ctx)
            // The restock line is added only when restockExpected is non-empty.
            unavailText.text = ctx.getString(AppResources.string.product_temporarily_unavailable) +
                    if (product.restockExpected.isNotEmpty())
                        "\n" + ctx.getString(AppResources.string.product_expected_restock, product.restockExpected) else ""
            unavailText.textSize = 14f
            unavailText.gravity = android.view.Gravity.CENTER
            unavailText.setTextColor(androidx.core.content.ContextCompat.getColor(ctx, AppResources.color.scn_status_expired))
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Converts 8 dp to pixels; at density 2.0 this gives 16 px.
            params.topMargin = (8 * ctx.resources.displayMetrics.density).toInt()
            unavailText.layoutParams = params
            (view as LinearLayout).addView(unavailText)

            // ── Notify-Me subscribe button ──
            val notifyUid = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.uid
            // Subscriptions are stored under notify_me, then the shop owner uid, then the product
            // id, with one child per user id that holds the subscribe time in milliseconds.
            val notifyCastRef = com.google.firebase.database.FirebaseDatabase.getInstance()
                .getReference("notify_me").child(product.shopOwnerUid).child(product.productId)
            val notifyBtn = com.google.android.material.button.MaterialButton(ctx).apply {
                text = ctx.getString(AppResources.string.product_notify_me)
                textSize = 15f
                isAllCaps = false
                letterSpacing = 0f
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (52 * ctx.resources.displayMetrics.density).toInt()
                ).apply { topMargin = (12 * ctx.resources.displayMetrics.density).toInt() }
            }
            (view as LinearLayout).addView(notifyBtn)
            if (notifyUid != null) {
                // Check subscription status
                notifyCastRef.child(notifyUid).addListenerForSingleValueEvent(
                    object : com.google.firebase.database.ValueEventListener {
                        override fun onDataChange(snap: com.google.firebase.database.DataSnapshot) {
                            // Any existing entry for this user marks the button as subscribed and
                            // disables it; read errors are ignored and leave the button unchanged.
                            if (snap.exists()) {
                                notifyBtn.text = ctx.getString(AppResources.string.product_notify_me_subscribed)
                                notifyBtn.isEnabled = false
                            }
                        }
                        override fun onCancelled(e: com.google.firebase.database.DatabaseError) {}
                    }
                )
                notifyBtn.setOnClickListener {
                    // The button changes only after the write succeeds; a failed write gives no
                    // feedback.
                    notifyCastRef.child(notifyUid).setValue(System.currentTimeMillis())
                        .addOnSuccessListener {
                            notifyBtn.text = ctx.getString(AppResources.string.product_notify_me_subscribed)
                            notifyBtn.isEnabled = false
                            SnackUtils.success(view, ctx.getString(AppResources.string.product_notify_me_done))
                        }
                }
            } else {
                // Without a signed-in user there is no id to store, so the button stays disabled.
                notifyBtn.isEnabled = false
            }
        }

        dialog.show()
    }
}
