/*
 * Binds a fixed list of Review objects to rows of R.layout.item_review, one row per review. The
 * ViewHolder looks up its four text views once, when the row is inflated. Each bind turns the
 * rating into a five-star string, formats the timestamp as a date in the device locale and hides
 * an empty comment.
 */
package com.bralaza.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** Lists a shop's reviews: reviewer, stars, comment and date. */
class ReviewAdapter(
    private val reviews: List<Review>
) : RecyclerView.Adapter<ReviewAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName    : TextView = itemView.findViewById(R.id.tvReviewerName)
        val tvStars   : TextView = itemView.findViewById(R.id.tvReviewStars)
        val tvComment : TextView = itemView.findViewById(R.id.tvReviewText)
        val tvDate    : TextView = itemView.findViewById(R.id.tvReviewDate)
    }

    override fun getItemCount() = reviews.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_review, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val review = reviews[position]
        // roundToInt rounds half up, so 3.5 gives 4 and 4.4 gives 4; the clamp keeps a rating such
        // as 7.0 or -1.0 inside 0..5, so repeat never gets a negative count.
        val stars = review.rating.roundToInt().coerceIn(0, 5)
        holder.tvName.text  = review.customerName
        // With 4 stars this shows four filled and one empty star; the two counts always add up to
        // five.
        holder.tvStars.text = "★".repeat(stars) + "☆".repeat(5 - stars)
        holder.tvDate.text  = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(review.timestamp))
        // A rating without a comment hides the empty line.
        holder.tvComment.text = review.comment
        // Visibility is set both ways because a recycled row may still be hidden from an earlier
        // review.
        holder.tvComment.visibility = if (review.comment.isEmpty()) View.GONE else View.VISIBLE
    }
}
