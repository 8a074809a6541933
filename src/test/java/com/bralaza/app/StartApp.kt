package com.bralaza.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command (not a test): launches the manifest's launcher activity in Robolectric,
 * follows the screens it starts while the main looper runs through the splash, and prints the
 * screen then showing with its visible texts. Run by `mvn -q test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // The launch intent comes from the manifest's launcher activity; with none declared, the
        // `!!` throws before any screen starts.
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity
        var screens = 0
        // At most 10 screens are followed, so two screens that start each other cannot loop
        // forever.
        do {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            // setup() takes the activity through create, start and resume and makes it visible.
            activity = Robolectric.buildActivity(type, intent).setup().get()
            // Advances the clock by 10 seconds so a splash's delayed steps run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            // nextStartedActivity removes the intent it returns. When nothing was started, the
            // loop stops and `activity` is the screen showing.
            intent = shadowOf(activity).nextStartedActivity ?: break
        } while (++screens < 10)
        println("Showing: ${activity.javaClass.simpleName}")
        visibleTexts(activity.window.decorView).forEach { println("  $it") }
    }

    private fun visibleTexts(view: View): List<String> = when {
        // A hidden view hides its children too, so their texts are left out.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The test runs through JUnitCore so that RobolectricTestRunner sets up the Android
            // environment. Any failure makes the exit code 1.
            val result = JUnitCore().run(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
