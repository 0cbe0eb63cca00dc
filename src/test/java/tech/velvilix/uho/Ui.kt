package tech.velvilix.uho

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
/** Reads and drives a Compose screen under Robolectric through its semantics tree. */
object Ui {
    fun settle(ms: Long = 200) {
        repeat((ms / 16).toInt()) {
            // Compose's own notifier lives in the sandbox's first test; later tests send for it.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        settle()
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        // A shown dialog (Compose's AlertDialog) is a window of its own.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        // Without drawing (legacy graphics), Compose measures what changed (lazy rows) only when asked.
        listOfNotNull(dialog, activity.window.decorView).map { root(it)!! }.forEach {
            it.measureAndLayoutForTest()
            walk(it.semanticsOwner.unmergedRootSemanticsNode)
        }
        return all
    }

    private fun SemanticsNode.text(): String? =
        (config.getOrNull(SemanticsProperties.Text) ?: config.getOrNull(SemanticsProperties.EditableText)?.let(::listOf))
            ?.joinToString(" ", transform = AnnotatedString::text)

    fun texts(activity: Activity): List<String> = nodes(activity).mapNotNull { it.text() }

    /** Clicks the nearest clickable node at or above the one whose text is [text]. */
    fun click(activity: Activity, text: String) {
        val all = nodes(activity)
        var node: SemanticsNode? = all.first { it.text() == text }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    fun toggle(activity: Activity) {
        nodes(activity).first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    fun type(activity: Activity, value: String) {
        nodes(activity).first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }

    fun screenshot(activity: Activity, file: File) {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
