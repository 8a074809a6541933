/*
 * Binds a fixed list of ProductResult items to product cards in a RecyclerView. onCreateViewHolder
 * inflates the card layout, and ViewHolder looks up its views once per card. onBindViewHolder then
 * fills in the name, the image or its emoji fallback, the price with an optional discount, the
 * shop and category, a coloured stock badge and the distance, and it wires the click callback.
 * Stock wording and the low-stock cut-off come from UnitHelper, keyed by the product's unit.
 */
package com.bralaza.app

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import java.util.Locale

/**
 * Adapter for displaying product results.
 * Uses UnitHelper utilities for stock label formatting.
 *
 * @property products List of products to display
 * @property onClick Callback when product is clicked
 */
class ProductAdapter(
    private val products: List<ProductResult>,
    private val onClick: (ProductResult) -> Unit
) : RecyclerView.Adapter<ProductAdapter.ViewHolder>() {

    /**
     * Holds view references found once per inflated card, so each bind skips repeated findViewById
     * lookups.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvProductName: TextView = view.findViewById(AppResources.id.tvProductName)
        val tvPrice: TextView = view.findViewById(AppResources.id.tvPrice)
        val tvOriginalPrice: TextView = view.findViewById(AppResources.id.tvOriginalPrice)
        val tvDiscountBadge: TextView = view.findViewById(AppResources.id.tvDiscountBadge)
        val tvShopInfo: TextView = view.findViewById(AppResources.id.tvShopInfo)
        val tvQtyBadge: TextView = view.findViewById(AppResources.id.tvQtyBadge)
        val tvDistance: TextView = view.findViewById(AppResources.id.tvDistance)
        val tvCategoryBadge: TextView = view.findViewById(AppResources.id.tvCategoryBadge)
        val viewProductAccent: View = view.findViewById(AppResources.id.viewProductAccent)
        val ivProductImage: ImageView = view.findViewById(AppResources.id.ivProductImage)
        val tvProductEmoji: TextView = view.findViewById(AppResources.id.tvProductEmoji)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(AppResources.layout.item_product_result, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val product = products[position]

        holder.tvProductName.text = product.name

        // Load product image if available
        if (product.imageUrl.isNotBlank()) {
            Glide.with(holder.itemView.context)
                .load(product.imageUrl)
                .apply(RequestOptions().transform(CenterCrop()))
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .thumbnail(0.25f)
                .into(holder.ivProductImage)
            // Each branch sets both visibilities because holders are reused for other rows and
            // would otherwise keep the previous row's image or emoji state.
            holder.ivProductImage.visibility = View.VISIBLE
            holder.tvProductEmoji.visibility = View.GONE
        } else {
            holder.ivProductImage.visibility = View.GONE
            holder.tvProductEmoji.visibility = View.VISIBLE
        }

        val unitStr = " / " + product.unit  // e.g. "₹30.00 / kg"

        if (product.discountPercent > 0) {
            // Worked example: a price of 40.0 with discountPercent 25 gives 40.0 × 0.75 = 30.0,
            // shown as ₹30.00 / kg, while the struck-through original reads ₹40.00.
            val discountedPrice = product.price * (1.0 - product.discountPercent / 100.0)
            holder.tvPrice.text = java.lang.String.format(Locale.getDefault(), "₹%.2f%s", discountedPrice, unitStr)
            holder.tvOriginalPrice.text = java.lang.String.format(Locale.getDefault(), "₹%.2f", product.price)
            holder.tvOriginalPrice.paintFlags = holder.tvOriginalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.tvOriginalPrice.visibility = View.VISIBLE
            holder.tvDiscountBadge.text = holder.itemView.context.getString(AppResources.string.discount_badge, product.discountPercent)
            holder.tvDiscountBadge.visibility = View.VISIBLE
        } else {
            holder.tvPrice.text = java.lang.String.format(Locale.getDefault(), "₹%.2f%s", product.price, unitStr)
            // Without a discount, the original-price and badge views are hidden so that a recycled
            // discounted row does not leave them showing.
            holder.tvOriginalPrice.visibility = View.GONE
            holder.tvDiscountBadge.visibility = View.GONE
        }

        holder.tvShopInfo.text = product.shopName + " · " + product.market
        holder.tvCategoryBadge.text = product.category

        // Use UnitHelper for properly formatted stock display
        val context = holder.itemView.context
        val lowStockThreshold = UnitHelper.lowStockThreshold(product.unit)
        
        // Branches are tried in order, so an unavailable product is labelled unavailable whatever
        // its qty. Otherwise, with a threshold of 5, a qty of 8 is In Stock, a qty of 3 is Low,
        // and a qty of 0 or below falls through to out of stock.
        val (label, color) = when {
            !product.available -> Pair(
                context.getString(AppResources.string.stock_unavailable),
                ContextCompat.getColor(context, AppResources.color.scn_status_expired)
            )
            product.qty > lowStockThreshold -> Pair(
                "In Stock: " + UnitHelper.stockLabel(product.qty, product.unit),
                ContextCompat.getColor(context, AppResources.color.scn_success)
            )
            product.qty in 1..lowStockThreshold -> Pair(
                "Low: " + UnitHelper.stockLabel(product.qty, product.unit),
                ContextCompat.getColor(context, AppResources.color.scn_status_pending)
            )
            else -> Pair(
                context.getString(AppResources.string.stock_out),
                ContextCompat.getColor(context, AppResources.color.scn_status_expired)
            )
        }

        holder.tvQtyBadge.text = label
        (holder.tvQtyBadge.background.mutate() as? android.graphics.drawable.GradientDrawable)
            ?.setColor(color)
        // The accent strip reuses the badge colour, so the two always match the stock state.
        holder.viewProductAccent.setBackgroundColor(color)

        // Distance display
        holder.tvDistance.text = if (product.distance > 0.0) {
            java.lang.String.format("%.1f km", product.distance)
        } else {
            context.getString(AppResources.string.distance_nearby)
        }

        // The listener captures this row's product and is replaced on every bind, so a recycled
        // holder reports its current item.
        holder.itemView.setOnClickListener { onClick(product) }
    }

    override fun getItemCount(): Int = products.size
}
