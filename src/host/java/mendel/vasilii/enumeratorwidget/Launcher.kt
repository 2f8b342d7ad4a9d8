package mendel.vasilii.enumeratorwidget

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part only: starts the app in Robolectric the way the launcher does (the manifest's
 * MAIN / LAUNCHER activity) and prints what its screen shows. Not a test: run it with
 * `mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        show(activity.window.decorView)
    }

    // Prints each shown text, and for a WebView the page it loaded as the web view would show it.
    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is WebView -> {
                val url = shadowOf(view).lastLoadedUrl
                println("[page $url]")
                val asset = url.removePrefix("file:///android_asset/")
                val html = view.context.assets.open(asset).bufferedReader().readText()
                val body = html.substringAfter("<body>").substringBefore("</body>")
                body.replace(Regex("<li>"), "- ").replace(Regex("<[^>]+>"), "").lines()
                    .map { it.trim() }.filter { it.isNotEmpty() }.forEach { println(it) }
            }
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
