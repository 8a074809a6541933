/*
 * Shows a four-page swipeable introduction with a dot indicator and moves forward by itself every
 * four seconds until the user takes over. onCreate builds the page list, adapter, page transformer
 * and dots, then posts the first auto-advance. The runnable re-posts itself after each step.
 * Dragging, Next or Skip set userInteracted and remove pending callbacks, which stops the chain
 * for good. Each page selection resizes and recolors the dots and swaps the Next label on the last
 * page. Finishing stores a completion flag in shared preferences, opens AuthActivity and closes
 * this screen.
 */
package com.bralaza.app

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import androidx.core.content.ContextCompat

class OnboardingActivity : AppCompatActivity() {

    data class OnboardingPage(
        val emoji: String,
        val title: String,
        val description: String
    )

    private lateinit var viewPager: ViewPager2
    private lateinit var btnSkip: MaterialButton
    private lateinit var btnNext: MaterialButton
    private lateinit var dotsContainer: LinearLayout
    private lateinit var pages: List<OnboardingPage>
    private val autoAdvanceHandler = Handler(Looper.getMainLooper())
    private val autoAdvanceDelay = 4000L
    /**
     * Never reset once set, so auto-advance stays off for the rest of this activity's life.
     */
    private var userInteracted = false

    private val autoAdvanceRunnable = object : Runnable {
        override fun run() {
            // The flag is checked again here because a run already queued could fire before
            // removeCallbacks takes effect.
            if (!userInteracted) {
                val current = viewPager.currentItem
                // With four pages this stops re-posting once index 3 is reached, so the chain
                // advances at most three times.
                if (current < pages.size - 1) {
                    viewPager.setCurrentItem(viewPager.currentItem + 1); autoAdvanceHandler.postDelayed(this, autoAdvanceDelay)
                }
            }
        }
    }

    /**
     * The context passes through LocaleHelper.onAttach before attachment, so getString in onCreate
     * reads from the context it returns.
     */
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(LocaleHelper.onAttach(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        pages = listOf(
            OnboardingPage("🛒", getString(R.string.onboarding_title_1), getString(R.string.onboarding_desc_1)),
            OnboardingPage("🔍", getString(R.string.onboarding_title_2), getString(R.string.onboarding_desc_2)),
            OnboardingPage("📦", getString(R.string.onboarding_title_3), getString(R.string.onboarding_desc_3)),
            OnboardingPage("🏪", getString(R.string.onboarding_title_4), getString(R.string.onboarding_desc_4))
        )

        viewPager = findViewById(R.id.viewPager)
        btnSkip = findViewById(R.id.btnSkip)
        btnNext = findViewById(R.id.btnNext)
        dotsContainer = findViewById(R.id.dotsContainer)

        viewPager.adapter = OnboardingAdapter(pages)
        // Pages fade, shift slightly and shrink as they move away from the center
        viewPager.setPageTransformer { page, position ->
            val abs = Math.abs(position)
            // Worked values at position 1 (one full page to the right): alpha 0.5, scale 0.9, and
            // a shift of 15% of the page width to the left. At position 0 the page is unchanged.
            page.alpha = 1f - 0.5f * abs
            page.translationX = -position * page.width * 0.15f
            val scale = 1f - abs * 0.1f
            page.scaleX = scale
            page.scaleY = scale
        }
        // updateDots only walks existing children, so setupDots must run first; the first dot is
        // marked active here directly.
        setupDots(); updateDots(0)

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                // Only a user drag counts as interaction; the runnable's setCurrentItem calls
                // never enter the dragging state, so they do not cancel the chain.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) { userInteracted = true; autoAdvanceHandler.removeCallbacks(autoAdvanceRunnable) }
            }
            override fun onPageSelected(position: Int) {
                updateDots(position)
                // On the last index Next becomes the finish label and Skip is hidden but keeps its
                // space (INVISIBLE, not GONE).
                btnNext.text = if (position == pages.size - 1) getString(R.string.onboarding_get_started) else getString(R.string.onboarding_next)
                btnSkip.visibility = if (position == pages.size - 1) View.INVISIBLE else View.VISIBLE
            }
        })

        // When already on the last page, Next finishes onboarding instead of advancing.
        btnNext.setOnClickListener { userInteracted = true; autoAdvanceHandler.removeCallbacks(autoAdvanceRunnable); if (viewPager.currentItem < pages.size - 1) viewPager.setCurrentItem(viewPager.currentItem + 1) else finishOnboarding() }
        btnSkip.setOnClickListener { userInteracted = true; autoAdvanceHandler.removeCallbacks(autoAdvanceRunnable); finishOnboarding() }
        autoAdvanceHandler.postDelayed(autoAdvanceRunnable, autoAdvanceDelay)
    }

    /**
     * finish() removes onboarding from the back stack, so Back from AuthActivity does not return
     * here.
     */
    private fun finishOnboarding() { getSharedPreferences("BralaZaPrefs", MODE_PRIVATE).edit().putBoolean("ONBOARDING_DONE", true).apply(); startActivity(Intent(this, AuthActivity::class.java)); overridePendingTransition(R.anim.fade_in, R.anim.fade_out); finish() }

    private fun setupDots() {
        // Sizes are converted from dp to pixels: at density 2.0 each dot is 16px square with 8px
        // margins on each side.
        dotsContainer.removeAllViews(); val d = resources.displayMetrics.density; val ds = (8 * d).toInt(); val m = (4 * d).toInt()
        repeat(pages.size) { val dot = View(this); val lp = LinearLayout.LayoutParams(ds, ds); lp.marginStart = m; lp.marginEnd = m; dot.layoutParams = lp; dot.background = ContextCompat.getDrawable(this, android.R.drawable.presence_invisible); dot.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.scn_onboarding_dot_inactive)); dotsContainer.addView(dot) }
    }

    private fun updateDots(active: Int) {
        // The active dot is stretched to 24dp while inactive dots stay 8dp; at density 2.0 that is
        // 48px against 16px.
        val d = resources.displayMetrics.density; val ds = (8 * d).toInt(); val dw = (24 * d).toInt()
        val ac = ContextCompat.getColor(this, R.color.scn_primary); val ic = ContextCompat.getColor(this, R.color.scn_onboarding_dot_inactive)
        for (i in 0 until dotsContainer.childCount) {
            val dot = dotsContainer.getChildAt(i); val isA = (i == active)
            val tw = if (isA) dw else ds; val col = if (isA) ac else ic
            val cw = dot.layoutParams.width
            // Width is animated only when it differs from the target, so calling again with the
            // same active index leaves widths alone. The tint below changes at once while the
            // width eases over 250ms.
            if (cw != tw) { ValueAnimator.ofInt(cw, tw).apply { duration = 250; interpolator = DecelerateInterpolator(); addUpdateListener { a -> val lp = dot.layoutParams as LinearLayout.LayoutParams; lp.width = a.animatedValue as Int; lp.height = if (isA) ds else ds; dot.layoutParams = lp; dot.requestLayout() };  start() }
            }
            dot.backgroundTintList = ColorStateList.valueOf(col)
        }
    }

    /**
     * Removes any pending run so the runnable never touches viewPager after the activity is
     * destroyed.
     */
    override fun onDestroy() { super.onDestroy(); autoAdvanceHandler.removeCallbacks(autoAdvanceRunnable) }

    /**
     * Binds each OnboardingPage to a reusable page view that ViewPager2 shows one at a time.
     */
    class OnboardingAdapter(private val pages: List<OnboardingPage>) : RecyclerView.Adapter<OnboardingAdapter.PageViewHolder>() {
        class PageViewHolder(view: View) : RecyclerView.ViewHolder(view) { val tvEmoji: TextView = view.findViewById(R.id.tvEmoji); val tvTitle: TextView = view.findViewById(R.id.tvTitle); val tvDescription: TextView = view.findViewById(R.id.tvDescription) }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_onboarding_page, parent, false))
        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            val p = pages[position]; holder.tvEmoji.text = p.emoji; holder.tvTitle.text = p.title; holder.tvDescription.text = p.description
            // Views enter one after another: emoji at 0ms, title at 120ms, description at 240ms.
            // This runs on every bind, so pages reached by scrolling back animate again.
            listOf(holder.tvEmoji, holder.tvTitle, holder.tvDescription).forEachIndexed { i, v -> v.alpha = 0f; v.translationY = 40f; v.animate().alpha(1f).translationY(0f).setDuration(400).setStartDelay(i.toLong() * 120).setInterpolator(OvershootInterpolator(1.2f)).start() }
        }
        override fun getItemCount() = pages.size
    }
}
