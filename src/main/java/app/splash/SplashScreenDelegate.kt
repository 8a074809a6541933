/*
 * Connects splash-screen handling to a SplashActivity. installListeners applies the theme
 * attributes and then hooks a hierarchy-change listener onto the window's decor view.
 * setKeepOnScreenCondition stores the condition and registers a pre-draw listener on the content
 * view.
 */
package app.splash

import views.HierarchyChangeListener
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import com.bralaza.app.KeepOnScreenCondition
import com.bralaza.app.SplashActivity
import core.SplashDelegateBase

class SplashScreenDelegate(
    activity: SplashActivity,
) : SplashDelegateBase(activity) {

    val hierarchyListener = HierarchyChangeListener(this, activity)
    /**
     * Null until setKeepOnScreenCondition first runs.
     */
    var preDrawListener: PreDrawListener? = null

    override fun installListeners() {
        val splashActivity = activity as SplashActivity
        val theme = splashActivity.getTheme()
        val themeValue = TypedValue()
        applyThemeAttributes(theme, themeValue)

        val decorView = splashActivity.window.decorView as ViewGroup
        decorView.setOnHierarchyChangeListener(hierarchyListener)
    }

    override fun setKeepOnScreenCondition(keepOnScreenCondition: KeepOnScreenCondition) {
        this.keepOnScreenCondition = keepOnScreenCondition

        val splashActivity = activity as SplashActivity
        val contentView = splashActivity.findViewById<View>(android.R.id.content)
        val viewTreeObserver = contentView.viewTreeObserver
        // Unregisters the earlier listener so repeated calls keep just one registered. A dead
        // observer throws on removal, so removal is skipped then.
        preDrawListener?.let { listener ->
            if (viewTreeObserver.isAlive) viewTreeObserver.removeOnPreDrawListener(listener)
        }
        val newListener = PreDrawListener(this, contentView, 1)
        preDrawListener = newListener
        viewTreeObserver.addOnPreDrawListener(newListener)
    }
}
