/*
 * Shows a fixed list of Shop objects as item_shop rows in a RecyclerView and passes a tapped row's
 * shop to a callback. onCreateViewHolder inflates a row, and ShopViewHolder looks up its child
 * views once. onBindViewHolder then fills those views for each position: rating and distance text,
 * open-state text and color, the badge, the wishlist glyph, and either a loaded image or a colored
 * initial. Wishlist state is read and toggled through WishlistManager, keyed by the shop uid.
 */
package com.bralaza.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class ShopAdapter(
    private val shopList: List<Shop>,
    private val onShopClick: (Shop) -> Unit
) : RecyclerView.Adapter<ShopAdapter.ShopViewHolder>() {

    /**
     * Backgrounds for shops without an image, chosen from the name's hash, so the same name always
     * gets the same color.
     */
    private val avatarColors = intArrayOf(
        Color.parseColor("#BF360C"),
        Color.parseColor("#8C4A2F"),
        Color.parseColor("#A0522D"),
        Color.parseColor("#6D4C41"),
        Color.parseColor("#C75B39"),
        Color.parseColor("#9C6644"),
        Color.parseColor("#7B4B3A"),
        Color.parseColor("#B85C38")
    )

    /**
     * Finds each child view once per inflated row, so rebinding a recycled row does no lookups.
     */
    class ShopViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvShopName)
        val tvMarket: TextView = view.findViewById(R.id.tvMarket)
        val tvDistance: TextView = view.findViewById(R.id.tvDistance)
        val tvShopStatus: TextView = view.findViewById(R.id.tvShopStatus)
        val tvWishlistHeart: TextView = view.findViewById(R.id.tvWishlistHeart)
        val ivShopImage: ImageView = view.findViewById(R.id.ivShopImage)
        val tvShopInitial: TextView = view.findViewById(R.id.tvShopInitial)
        val ratingRow: LinearLayout = view.findViewById(R.id.ratingRow)
        val tvRatingStars: TextView = view.findViewById(R.id.tvRatingStars)
        val tvRatingText: TextView = view.findViewById(R.id.tvRatingText)
        // 창립맴버 뱃지 (레이아웃에 없을 수 있음)
        val tvFoundingBadge: TextView? = view.findViewById(R.id.tvFoundingBadge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_shop, parent, false)
        return ShopViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ShopViewHolder, position: Int) {
        val shop = shopList[position]

        holder.tvName.text = shop.name
        holder.tvMarket.text = shop.market

        // 평점 표시
        if (shop.reviewCount > 0 && shop.avgRating > 0) {
            holder.ratingRow.visibility = View.VISIBLE
            holder.tvRatingStars.text = "\u2B50"
            // For avgRating 3.8 and 12 reviews this gives "3.8 (12)".
            holder.tvRatingText.text = String.format("%.1f (%d)", shop.avgRating, shop.reviewCount)
            // Distance gets a leading separator only when the rating row is shown; without
            // ratings, 1.234 becomes plain "1.2 km".
            holder.tvDistance.text = String.format(" \u25C6 %.1f km", shop.distance)
        } else {
            // Both branches set the visibility and the distance text because a recycled holder
            // keeps the previous shop's values.
            holder.ratingRow.visibility = View.GONE
            holder.tvDistance.text = String.format("%.1f km", shop.distance)
        }

        // shop_status 색상 적용
        val ctx = holder.itemView.context
        // Status text and color depend on isOpen alone; shopStatus is not read here.
        if (shop.isOpen) {
            holder.tvShopStatus.text = ctx.getString(R.string.shop_status_open)
            holder.tvShopStatus.setTextColor(ContextCompat.getColor(ctx, R.color.scn_success))
        } else {
            holder.tvShopStatus.text = ctx.getString(R.string.shop_status_closed)
            holder.tvShopStatus.setTextColor(ContextCompat.getColor(ctx, R.color.scn_status_expired))
        }

        // 창립맴버 뱃지
        holder.tvFoundingBadge?.visibility = if (shop.foundingMember) View.VISIBLE else View.GONE

        // Wishlist heart
        holder.tvWishlistHeart.text = if (WishlistManager.isWishlisted(ctx, shop.uid))
            "\u2764" else "\u2661"
        // The listener is replaced on every bind and captures this shop's uid, so a recycled row
        // toggles the shop it shows now.
        holder.tvWishlistHeart.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            AnimUtils.popBounce(it)
            val wishlisted = WishlistManager.toggle(ctx, shop.uid)
            // The glyph follows the value toggle returns, not the state read when the row was
            // bound.
            holder.tvWishlistHeart.text = if (wishlisted) "\u2764" else "\u2661"
        }

        // 이미지 로드
        if (shop.imageUrl.isNotBlank()) {
            // Only one of the image and the initial is visible, and both are set each time because
            // holders are reused.
            holder.tvShopInitial.visibility = View.GONE
            holder.ivShopImage.visibility = View.VISIBLE
            // Shows a quarter-size thumbnail first, then crossfades to the full image over 300 ms.
            Glide.with(ctx)
                .load(shop.imageUrl)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .thumbnail(0.25f)
                .into(holder.ivShopImage)
        } else {
            holder.ivShopImage.visibility = View.GONE
            holder.tvShopInitial.visibility = View.VISIBLE
            // Uppercased first character of the name, or "?" for an empty name; "bakery" gives
            // "B".
            holder.tvShopInitial.text = shop.name.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            val bg = holder.tvShopInitial.background
            if (bg is GradientDrawable) {
                // The absolute hash modulo 8 gives the index; a hash of -13 gives 13 % 8 = 5.
                val colorIdx = kotlin.math.abs(shop.name.hashCode()) % avatarColors.size
                // mutate() gives this view its own drawable state, so setColor does not recolor
                // other views that share the background resource.
                bg.mutate()
                bg.setColor(avatarColors[colorIdx])
            }
        }

        // The lambda captures the shop bound at this position and hands it to onShopClick.
        holder.itemView.setOnClickListener {
            onShopClick(shop)
        }
    }

    override fun getItemCount(): Int = shopList.size
}
