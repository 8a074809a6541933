/*
 * Keeps per-shop order counters under analytics/<ownerUid>/counters and derives a reliability
 * score from them. Each record method bumps its counters with Firebase transactions, and its last
 * transaction's completion triggers recalculate. recalculate reads all counters in one get and
 * writes the score, rejection rate, average response time and penalty flag onto shops/<ownerUid>.
 * The two parts share only these database paths, so counters build up across calls while every
 * derived field is rebuilt from scratch each time.
 */
package com.bralaza.app

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData

/**
 * Maintains shop reliability scores and ranking penalties.
 *
 * Reliability = 40% acceptance rate + 40% completion rate + 20% punctuality.
 * Rejection rate > 30% sets a ranking penalty flag on the shop.
 */
object ReliabilityScoreManager {

    /**
     * Looked up on every access rather than stored; getInstance() returns the default Firebase
     * app's database.
     */
    private val db: FirebaseDatabase get() = FirebaseDatabase.getInstance()

    fun recordAcceptance(ownerUid: String) {
        val ref = db.getReference("analytics").child(ownerUid).child("counters")
        // total is the denominator for both the acceptance and rejection rates, so accepts,
        // rejects and expiries all add to it.
        ref.child("total").runTransaction(increment(1))
        ref.child("accepted").runTransaction(increment(1) { recalculate(ownerUid) })
    }

    fun recordRejection(ownerUid: String, isOutOfStock: Boolean) {
        val ref = db.getReference("analytics").child(ownerUid).child("counters")
        ref.child("total").runTransaction(increment(1))
        ref.child("rejected").runTransaction(increment(1) { recalculate(ownerUid) })
        if (isOutOfStock) ref.child("outOfStockRejections").runTransaction(increment(1))
    }

    fun recordCompletion(ownerUid: String) {
        val ref = db.getReference("analytics").child(ownerUid).child("counters")
        // Completion leaves total untouched; completionRate compares completed with accepted
        // instead.
        ref.child("completed").runTransaction(increment(1) { recalculate(ownerUid) })
    }

    fun recordExpiry(ownerUid: String) {
        // An expiry raises total but not accepted, which lowers the acceptance rate; punctuality
        // also divides expired by accepted.
        val ref = db.getReference("analytics").child(ownerUid).child("counters")
        ref.child("total").runTransaction(increment(1))
        ref.child("expired").runTransaction(increment(1) { recalculate(ownerUid) })
    }

    fun recordResponse(ownerUid: String, responseTimeMs: Long) {
        val ref = db.getReference("analytics").child(ownerUid).child("counters")
        // Times are summed so recalculate can average them as totalResponseTime / responseCount;
        // the Long is narrowed to Int before adding.
        ref.child("totalResponseTime").runTransaction(increment(responseTimeMs.toInt()))
        ref.child("responseCount").runTransaction(increment(1) { recalculate(ownerUid) })
    }

    /**
     * A missing counter node reads as 0, so the first increment creates it with the value of by.
     * [then] runs when the transaction completes; each record method passes the recalculation to
     * its last increment, so the counters are read after that event's increments.
     */
    private fun increment(by: Int, then: () -> Unit = {}) = object : com.google.firebase.database.Transaction.Handler {
        override fun doTransaction(current: MutableData): com.google.firebase.database.Transaction.Result {
            val n = current.getValue(Long::class.java) ?: 0L
            current.value = n + by
            return com.google.firebase.database.Transaction.success(current)
        }
        // then() runs whether or not the transaction committed or reported an error, so
        // recalculation still happens after a failed increment.
        override fun onComplete(error: DatabaseError?, committed: Boolean, snap: DataSnapshot?) { then() }
    }

    private fun recalculate(ownerUid: String) {
        db.getReference("analytics").child(ownerUid).child("counters")
            .get().addOnSuccessListener { snap ->
                val total = snap.child("total").getLong(0L)
                val accepted = snap.child("accepted").getLong(0L)
                val rejected = snap.child("rejected").getLong(0L)
                val completed = snap.child("completed").getLong(0L)
                val expired = snap.child("expired").getLong(0L)
                val totalRespTime = snap.child("totalResponseTime").getLong(0L)
                // Flooring at 1 avoids division by zero; with no responses the sum is also 0,
                // giving an average of 0.
                val respCount = snap.child("responseCount").getLong(0L).coerceAtLeast(1L)

                // With no events yet the divisor becomes 1, so acceptance and rejection rates read
                // as 0 rather than failing.
                val safeTotal = total.coerceAtLeast(1L)
                val acceptanceRate = accepted.toFloat() / safeTotal
                val completionRate = if (accepted > 0) completed.toFloat() / accepted else 0f
                // If expired exceeds accepted this goes negative; the clamp on the score keeps the
                // result within 0..100.
                val punctuality = if (accepted > 0) 1f - (expired.toFloat() / accepted) else 1f
                val rejectionRate = rejected.toFloat() / safeTotal
                val avgResponseMs = totalRespTime / respCount

                // Example: total 10, accepted 8, rejected 2, completed 6, expired 1 gives 0.8*40 +
                // 0.75*40 + 0.875*20 = 79.5, truncated to 79, with rejectionRate 0.2 and no
                // penalty.
                val score = ((acceptanceRate * 40) + (completionRate * 40) + (punctuality * 20))
                    .coerceIn(0f, 100f).toInt()

                // updateChildren writes only these four keys, leaving the shop's other fields as
                // they are.
                db.getReference("shops").child(ownerUid).updateChildren(
                    mapOf(
                        "reliabilityScore" to score,
                        "rejectionRate" to rejectionRate,
                        "avgResponseTimeMs" to avgResponseMs,
                        // Penalty flag for shops with > 30% rejection rate
                        "rankingPenalty" to (rejectionRate > 0.30f)
                    )
                )
            }
    }
}

/**
 * Reads the node as a Long and falls back to the default when the node is absent.
 */
private fun DataSnapshot.getLong(default: Long): Long = getValue(Long::class.java) ?: default
