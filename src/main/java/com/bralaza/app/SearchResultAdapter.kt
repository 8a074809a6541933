/*
 * Shows search results as a vertical list of shop groups, where each row has a shop header and a
 * nested horizontal list of that shop's matching products. The outer holder binds the header and
 * then gives the group's products to a fresh ShopProductMiniAdapter, passing onProductClick down
 * to it. A tap on the header reports the group through onShopClick. The groups list is kept as
 * given, and nothing here changes it after construction.
 */
package com.bralaza.app

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.button.MaterialButton

/**
 * Adapter for search results — shows shops with their matching products.
 */
class SearchResultAdapter(
    private val groups: List<SearchShopGroup>,
    private val onShopClick: (SearchShopGroup) -> Unit,
    private val onProductClick: (ProductResult) -> Unit
) : RecyclerView.Adapter<SearchResultAdapter.ShopGroupViewHolder>() {

    // Background colors for shops without an image, picked by owner uid
    private val avatarColors = intArrayOf(
        0xFFBF360C.toInt(), 0xFF5D4037.toInt(), 0xFF8D6E63.toInt(), 0xFF4E342E.toInt(),
        0xFFD84315.toInt(), 0xFFA1887F.toInt(), 0xFF6D4C41.toInt(), 0xFFBF5B30.toInt()
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopGroupViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_search_shop, parent, false)
        return ShopGroupViewHolder(v)
    }

    override fun onBindViewHolder(holder: ShopGroupViewHolder, position: Int) {
        holder.bind(groups[position])
    }

    override fun getItemCount() = groups.size

    /**
     * Inner so it can read avatarColors and both click callbacks. Its views are looked up once and
     * reused across binds, so each branch in bind sets the visibility of every view it touches.
     */
    inner class ShopGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val layoutShopHeader: View = itemView.findViewById(R.id.layoutShopHeader)
        private val ivShopImage: ImageView = itemView.findViewById(R.id.ivShopImage)
        private val tvShopInitial: TextView = itemView.findViewById(R.id.tvShopInitial)
        private val tvShopName: TextView = itemView.findViewById(R.id.tvShopName)
        private val tvRating: TextView = itemView.findViewById(R.id.tvRating)
        private val tvDistance: TextView = itemView.findViewById(R.id.tvDistance)
        private val tvDot: TextView = itemView.findViewById(R.id.tvDot)
        private val tvMarket: TextView = itemView.findViewById(R.id.tvMarket)
        private val tvMatchCount: TextView = itemView.findViewById(R.id.tvMatchCount)
        private val rvProducts: RecyclerView = itemView.findViewById(R.id.rvProducts)
        /**
         * Taken before any bind changes the padding, so the layout's original start padding can be
         * restored later.
         */
        private val distancePaddingStart = tvDistance.paddingStart

        fun bind(group: SearchShopGroup) {
            // Shop name
            tvShopName.text = group.shopName

            // Shop profile image
            if (group.imageUrl.isNotEmpty()) {
                ivShopImage.visibility = View.VISIBLE
                tvShopInitial.visibility = View.GONE
                Glide.with(itemView.context)
                    .load(group.imageUrl)
                    .circleCrop()
                    .placeholder(R.drawable.bg_shop_avatar)
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .thumbnail(0.25f)
                    .into(ivShopImage)
            } else {
                ivShopImage.visibility = View.GONE
                tvShopInitial.visibility = View.VISIBLE
                // Falls back to "S" when the shop name is empty.
                tvShopInitial.text = group.shopName.firstOrNull()?.uppercase() ?: "S"

                // Maps the same uid to the same one of the eight colors on every bind. For
                // example, a hash of -13 gives abs 13, and 13 % 8 = 5, which selects the sixth
                // color.
                val colorIndex = kotlin.math.abs(group.shopOwnerUid.hashCode()) % avatarColors.size
                tvShopInitial.background?.let { bg ->
                    if (bg is GradientDrawable) {
                        // mutate() gives this view its own drawable state, so setting the color
                        // does not also recolor other views that share the same background
                        // resource.
                        val mutable = bg.mutate() as GradientDrawable
                        mutable.setColor(avatarColors[colorIndex])
                        tvShopInitial.background = mutable
                    }
                }
            }

            // Rating
            if (group.avgRating > 0) {
                tvRating.visibility = View.VISIBLE
                tvRating.text = "%.1f".format(group.avgRating)
                // Add star prefix
                tvRating.setCompoundDrawables(null, null, null, null)
                // Shown to one decimal place, so 4.56 reads "⭐ 4.6". A rating of zero or below
                // hides the view.
                tvRating.text = "⭐ ${"%.1f".format(group.avgRating)}"
            } else {
                tvRating.visibility = View.GONE
            }

            // Distance
            if (group.distance > 0) {
                tvDistance.visibility = View.VISIBLE
                // Shown to one decimal place, so 2.345 becomes "2.3 km". A distance of zero or
                // below hides the view.
                tvDistance.text = "%.1f km".format(group.distance)
                // Without a rating to its left the distance drops its leading padding. With a
                // rating it is set back, since a recycled holder may have had it cleared.
                if (group.avgRating <= 0) tvDistance.setPadding(0, 0, 0, 0)
                else tvDistance.setPaddingRelative(distancePaddingStart, 0, 0, 0)
            } else {
                tvDistance.visibility = View.GONE
            }

            // Market
            if (group.market.isNotEmpty()) {
                tvMarket.visibility = View.VISIBLE
                tvMarket.text = group.market
                // The dot separates the distance from the market, so it appears only when both are
                // shown.
                tvDot.visibility = if (group.distance > 0) View.VISIBLE else View.GONE
            } else {
                tvMarket.visibility = View.GONE
                tvDot.visibility = View.GONE
            }

            // Match count
            tvMatchCount.text = itemView.context.getString(R.string.search_match_count, group.products.size)

            // Products — horizontal scroll
            rvProducts.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            // A new adapter is attached on every bind, so a recycled row never shows the products
            // of the group it held before.
            rvProducts.adapter = ShopProductMiniAdapter(group.products, onProductClick)

            // Shop header click
            layoutShopHeader.setOnClickListener { onShopClick(group) }
        }
    }

    /** Mini product adapter for search results within each shop group */
    class ShopProductMiniAdapter(
        private val products: List<ProductResult>,
        private val onClick: (ProductResult) -> Unit
    ) : RecyclerView.Adapter<ShopProductMiniAdapter.MiniVH>() {

        /**
         * Each product cell in a shop's horizontal strip is inflated from item_shop_product.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MiniVH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_shop_product, parent, false)
            return MiniVH(v)
        }

        override fun onBindViewHolder(holder: MiniVH, position: Int) {
            holder.bind(products[position])
        }

        override fun getItemCount() = products.size

        /**
         * Inner so it can call the adapter's onClick. Like the outer holder, its views are reused
         * across binds, so the discount views are shown or hidden in both branches.
         */
        inner class MiniVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivProductImage: ImageView = itemView.findViewById(R.id.ivProductImage)
            private val tvDiscountBadge: TextView = itemView.findViewById(R.id.tvDiscountBadge)
            private val tvProductName: TextView = itemView.findViewById(R.id.tvProductName)
            private val tvProductPrice: TextView = itemView.findViewById(R.id.tvProductPrice)
            private val tvOriginalPrice: TextView = itemView.findViewById(R.id.tvOriginalPrice)
            private val btnAdd: MaterialButton = itemView.findViewById(R.id.btnAdd)

            fun bind(p: ProductResult) {
                tvProductName.text = p.name

                if (p.discountPercent > 0) {
                    // Dividing by 100.0 keeps the division in floating point. For example, a price
                    // of 999 at 15 percent gives 999 × 0.85 = 849.15, which is shown as "₹849"
                    // because the format has no decimals.
                    val discountedPrice = p.price * (1 - p.discountPercent / 100.0)
                    tvProductPrice.text = "₹${"%.0f".format(discountedPrice)}"
                    tvOriginalPrice.visibility = View.VISIBLE
                    tvOriginalPrice.text = "₹${"%.0f".format(p.price)}"
                    // Adds the strike-through to the flags already on the view. The view is hidden
                    // in the branch with no discount.
                    tvOriginalPrice.paintFlags = tvOriginalPrice.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
                    tvDiscountBadge.visibility = View.VISIBLE
                    tvDiscountBadge.text = itemView.context.getString(R.string.discount_badge, p.discountPercent)
                } else {
                    tvProductPrice.text = "₹${"%.0f".format(p.price)}"
                    tvOriginalPrice.visibility = View.GONE
                    tvDiscountBadge.visibility = View.GONE
                }

                if (p.imageUrl.isNotEmpty()) {
                    // Loads without a placeholder, and a quarter-size thumbnail shows first.
                    Glide.with(itemView.context)
                        .load(p.imageUrl)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(300))
                        .thumbnail(0.25f)
                        .into(ivProductImage)
                } else {
                    // Clearing cancels a load still pending from a recycled row, and resource 0
                    // clears any image it left, before the placeholder color shows.
                    Glide.with(itemView.context).clear(ivProductImage)
                    ivProductImage.setImageResource(0)
                    ivProductImage.setBackgroundColor(
                        androidx.core.content.ContextCompat.getColor(itemView.context, R.color.scn_placeholder_bg))
                }

                // The button plays its bounce animation and then calls the same callback as a tap
                // on the row, so both lead to the same product action.
                btnAdd.setOnClickListener {
                    AnimUtils.popBounce(it)
                    onClick(p)
                }
                // The row's listener is replaced on every bind, so a recycled cell reports the
                // product it now shows.
                itemView.setOnClickListener { onClick(p) }
            }
        }
    }
}
