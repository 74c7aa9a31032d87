/*
 * Starts MainActivity from the package's launch intent, waits for work on other threads by idling
 * the main looper repeatedly, and reads the Compose semantics tree to list visible text and to tap
 * buttons. launch returns only after the WebView has loaded a URL, or after the wait runs out.
 */
package com.dorvizo.mobile

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helpers: start the app as the launcher does, and read and tap what its screen shows. */
object Screen {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Idles the main looper until done() holds (DataStore and the network answer on other threads). */
    fun idleUntil(done: () -> Boolean): Boolean {
        // Polls for at most 10 seconds of wall time, sleeping 20 ms between idles so other threads
        // can progress.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun launch(): ActivityController<MainActivity> {
        // Uses the manifest's launcher entry; the assertion fails if none is declared.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idleUntil { loadedUrl(controller.get()) != null }
        return controller
    }

    /**
     * Depth-first search that returns the first view of the type.
     */
    private fun <T> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    fun webView(activity: MainActivity): WebView? = find(activity.window.decorView, WebView::class.java)

    fun loadedUrl(activity: MainActivity): String? = webView(activity)?.let { shadowOf(it).lastLoadedUrl }

    private fun nodes(activity: MainActivity): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        // Flattens the tree in pre-order, starting from the Compose root view.
        return all(find(activity.window.decorView, ViewRootForTest::class.java)!!.semanticsOwner.rootSemanticsNode)
    }

    private fun text(node: SemanticsNode) =
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }.orEmpty()

    /** The texts on screen, and "progress" while a progress bar shows. */
    fun shown(activity: MainActivity): List<String> = nodes(activity).mapNotNull { node ->
        if (node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null) "progress"
        else text(node).ifEmpty { null }
    }

    fun tap(activity: MainActivity, label: String) {
        // Runs the first clickable node whose text contains the label, then idles so the state
        // change recomposes.
        nodes(activity).first { it.config.contains(SemanticsActions.OnClick) && text(it).contains(label) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
