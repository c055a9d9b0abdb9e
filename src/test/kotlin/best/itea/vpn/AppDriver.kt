package best.itea.vpn

import android.app.Service
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import best.itea.vpn.core.service.TeaVpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app under Robolectric as a user and the system would: launches MainActivity with an
 * intent (the launcher's by default), reads and taps the Compose screen through [rule], and
 * delivers the services the app starts (Robolectric only records them).
 */
class AppDriver(
    private val rule: ComposeTestRule,
    intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
) {
    init {
        // Robolectric keeps earlier tests' activities started, and their collectors would answer
        // process-wide flows (the tile's connect request) too: they stop before a new launch.
        launched.forEach { (it.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED }
        launched.clear()
    }

    val scenario: ActivityScenario<MainActivity> =
        ActivityScenario.launch(intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java))
    private val services = mutableMapOf<String, Service>()
    private var startId = 0

    init {
        launched += activity
        // A frame passes before a user acts, so the screen's first effects (the stored key) have run.
        rule.mainClock.advanceTimeByFrame()
        rule.waitForIdle()
    }

    val activity: MainActivity
        get() {
            var current: MainActivity? = null
            scenario.onActivity { current = it }
            return current!!
        }

    /** Lets the app and its background threads work until [done] holds or [timeoutMs] passes. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean = runCatching {
        rule.waitUntil(timeoutMs) {
            // waitUntil only sleeps: let the main looper run the app's posted work first.
            rule.waitForIdle()
            deliverServices()
            done()
        }
    }.isSuccess

    /** Lets the app work for [ms] of real time. */
    fun pause(ms: Long) {
        waitFor(ms) { false }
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

    fun nodes(): List<SemanticsNode> =
        rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()

    /** Texts, typed text and content descriptions on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** Taps the clickable node that shows [label] (its own or a child's text or description). */
    fun click(label: String) {
        val shows = hasText(label) or hasContentDescription(label)
        rule.onAllNodes(hasClickAction() and (shows or hasAnyDescendant(shows)), useUnmergedTree = true)
            .onFirst().performClick()
        rule.waitForIdle()
        deliverServices()
    }

    /** Hands a deep link to the open activity, as the system does for a link that reaches a running app. */
    fun link(uri: String) {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        rule.waitForIdle()
    }

    /** Types [value] into the key field. */
    fun type(value: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(value)
        rule.waitForIdle()
    }

    private companion object {
        val launched = mutableListOf<MainActivity>()
    }
}
