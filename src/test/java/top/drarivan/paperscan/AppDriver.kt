/*
 * Test helper: starts MainActivity under Robolectric as its launcher would, waits for its
 * background work, and finds, reads and taps views by their text as a user would.
 */
package top.drarivan.paperscan

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object AppDriver {
    fun launch(demo: Boolean = false, lang: String? = null, scene: String? = null): ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (demo) intent.putExtra("demo", true)
        lang?.let { intent.putExtra("lang", it) }
        scene?.let { intent.putExtra("scene", it) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settle(it.get()) }
    }

    /** Runs the messages already waiting on the main looper, then runs it until the activity's background queue has drained. */
    fun settle(activity: MainActivity) {
        var done = false
        shadowOf(Looper.getMainLooper()).idle()
        activity.runAsync({ Unit }) { done = true }
        val until = System.currentTimeMillis() + 60_000
        while (!done && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Texts and icon labels on screen, in layout order. */
    fun texts(activity: MainActivity): List<String> = views(activity.window.decorView).mapNotNull {
        when {
            it.visibility != View.VISIBLE -> null
            it is TextView -> it.text?.toString()?.takeIf(String::isNotBlank)
            else -> it.contentDescription?.let { d -> "[$d]" }
        }
    }

    fun find(activity: MainActivity, label: String): View =
        views(activity.window.decorView).firstOrNull { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }
            ?: error("no view '$label' in ${texts(activity)}")

    fun tap(activity: MainActivity, label: String) {
        find(activity, label).performClick()
        settle(activity)
    }
}
