package best.itea.vpn

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/**
 * The start command (README): opens the app from its launcher activity under Robolectric, or with
 * the deep link in -Dstart.uri, then performs the steps in -Dstart.steps (separated by "|": a text
 * or description to tap, "type:<text>" to type into the key field, "link:<deep link>" for a link
 * that reaches the open app, "wait:<seconds>"), printing the screen after each. With NATIVE graphics
 * (x86) it saves target/start-<n>.png. Not part of the tests.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp-xhdpi")
class StartApp {
    /** A standard test dispatcher resumes the screen's coroutines on the main thread, as a device does. */
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun start() {
        val uri = System.getProperty("start.uri").orEmpty()
        val intent = if (uri.isBlank()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // No system VPN consent dialog exists here: the start command counts it as given.
        ShadowVpnService.setPrepareResult(null)
        val app = AppDriver(rule, intent)
        app.pause(3_000)
        show(app, 0, if (uri.isBlank()) "launcher" else uri)
        System.getProperty("start.steps").orEmpty().split("|").map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { i, step ->
                when {
                    step.startsWith("type:") -> app.type(step.removePrefix("type:"))
                    step.startsWith("link:") -> app.link(step.removePrefix("link:"))
                    step.startsWith("wait:") -> app.pause(step.removePrefix("wait:").toLong() * 1000)
                    else -> app.click(step)
                }
                app.pause(2_000)
                show(app, i + 1, step)
            }
    }

    private fun show(app: AppDriver, n: Int, step: String) {
        println("=== screen $n after: $step")
        app.texts().forEach { println("  $it") }
        println("  [VPN: ${best.itea.vpn.core.service.TeaVpnService.vpnState.value}]")
        // A new Toast and clipboard text are shown once.
        ShadowToast.getTextOfLatestToast()?.let { println("  [Toast: $it]") }
        ShadowToast.reset()
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.primaryClip?.let { println("  [Clipboard:\n${it.getItemAt(0).text}\n  ]") }
        clipboard.clearPrimaryClip()
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        val root = app.activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-$n.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${file.absolutePath}")
    }
}
