package best.itea.vpn

import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import best.itea.vpn.core.service.TeaVpnService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Drives the app under Robolectric as a user and the system would: starts MainActivity with an
 * intent, advances frames, reads and taps the Compose screen, and delivers the services the app
 * starts (Robolectric only records them).
 */
class AppDriver(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
    val activity: MainActivity get() = controller.get()
    private val services = mutableMapOf<String, Service>()
    private var startId = 0

    init {
        // MainBackground's infinite animation would make every idle loop spin with a running
        // Choreographer: frames advance only when the driver steps the clock.
        ShadowChoreographer.setPaused(true)
        controller.setup()
        frames()
    }

    @OptIn(ExperimentalComposeUiApi::class)
    fun frames(ms: Long = 320) = repeat((ms / 16).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // Compose lays out again on draw, and nothing draws here: lay out as a frame would.
        findRoot(activity.window.decorView)?.measureAndLayoutForTest()
        deliverServices()
    }

    /** Steps frames while background threads work, until [done] holds or [timeoutMs] passes. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            frames(32)
            Thread.sleep(15)
        }
        return done()
    }

    fun service(): TeaVpnService? = services[TeaVpnService::class.java.name] as TeaVpnService?

    /** Hands each intent the app passed to startService / startForegroundService to its service. */
    fun deliverServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val name = intent.component?.className ?: continue
            val service = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get()
            }
            service.onStartCommand(intent, 0, ++startId)
        }
    }

    private fun root(): ViewRootForTest = findRoot(activity.window.decorView) ?: error("no Compose root")

    private fun findRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    fun nodes(): List<SemanticsNode> = root().semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)

    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Texts and content descriptions on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap(::labels)

    /** Taps the clickable node that shows [label] (its own or a child's text or description). */
    fun click(label: String) {
        val target = nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                (listOf(n) + descendants(n)).any { label in labels(it) }
        } ?: error("nothing clickable shows \"$label\" in ${texts()}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        frames()
    }

    /** Types [value] into the first text field. */
    fun type(value: String) {
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        frames()
    }

    private fun descendants(n: SemanticsNode): List<SemanticsNode> = n.replacedChildren.flatMap { listOf(it) + descendants(it) }
}
