/*
 * Checks diagnostics under Robolectric: the copied diagnostics report with its scrubbed log,
 * LogScrubber's placeholders, ClientLogUploader's status classes and rate limits, the
 * application's crash handler, and BsProbeManager's choice of nodes and network report. Probe
 * tests serve nodes from a local ProbeCounter socket that counts connections closing without
 * sending data, so probe attempts can be counted. The last test ties probes to the screen: a ping
 * round at most once per 45 minutes on cellular, the settings button, and a cold start through the
 * check-bs deep link.
 */
package best.itea.vpn

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.telephony.TelephonyManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import best.itea.vpn.TestControl.Companion.KEY
import best.itea.vpn.TestControl.Companion.vless
import best.itea.vpn.core.diagnostics.BsProbeManager
import best.itea.vpn.core.diagnostics.ClientLogUploader
import best.itea.vpn.core.diagnostics.ClientLogUploader.Kind.CORE_ERROR
import best.itea.vpn.core.diagnostics.ClientLogUploader.Kind.CRASH
import best.itea.vpn.core.diagnostics.ClientLogUploader.Outcome.RATE_LIMITED
import best.itea.vpn.core.diagnostics.ClientLogUploader.Outcome.REJECTED
import best.itea.vpn.core.diagnostics.ClientLogUploader.Outcome.SUCCESS
import best.itea.vpn.core.diagnostics.ClientLogUploader.Outcome.TRY_NEXT
import best.itea.vpn.core.diagnostics.LogScrubber
import best.itea.vpn.core.diagnostics.TeaClientIdentity
import best.itea.vpn.core.model.NodeType
import best.itea.vpn.core.model.ServerNode
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp-xhdpi")
class DiagnosticsTest {
    /** A standard test dispatcher resumes the screen's coroutines on the main thread, as a device does. */
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The report is built from the on-screen button and read back from the system clipboard.
     */
    @Test
    fun copyDiagnosticsPutsScrubbedReportOnClipboard() = TestControl().use { control ->
        control.installApp()
        control.storeRemoteConfig()
        // The fake core log holds an IPv4 address, a bracketed IPv6 address and a UUID, each of
        // which must come out as a placeholder.
        File(app.filesDir, "box.log").writeText("15:09:33 dial 203.0.113.7:443 [2001:db8::1]:443 id ${TestControl.UUID}\n")
        val driver = AppDriver(rule)
        driver.click("Скопировать диагностику")
        // The copy finishes asynchronously, so the test waits for the toast before reading the
        // clipboard.
        assertTrue(driver.waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Диагностика скопирована. Вставьте её в чат поддержки.", ShadowToast.getTextOfLatestToast())
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // Besides device and route lines, the report carries the log line with address and id
        // replaced.
        for (line in listOf("Android: 15, SDK: 35", "Main route: auto-protection", "Core SOCKS path: skipped (VPN not connected)",
            "State: DISCONNECTED", "15:09:33 dial <ip>:443 [<ip6>]:443 id <uuid>")) {
            assertTrue("$line missing in $clip", line in clip)
        }
    }

    @Test
    fun scrubberAndUploadRules() {
        // Once the client id is remembered, the scrubber replaces it wherever it appears, as
        // key=<client-key> shows.
        TeaClientIdentity.remember("c0ffee123456")
        // Host names listed in the set become <host>, whatever their case, IPv4 becomes <ip>, both
        // bracketed and full IPv6 forms become <ip6>, and the time and version are kept.
        assertEquals(
            "<host> (<host>) <ip>:443 [<ip6>] <ip6> <uuid> key=<client-key> at 15:09:33 v1.4.23",
            LogScrubber.scrub(
                "de1.tea.example (TEA.example) 10.1.2.3:443 [2001:db8::1] fe80:0:0:0:0:0:0:1 ${TestControl.UUID} " +
                    "key=c0ffee123456 at 15:09:33 v1.4.23",
                setOf("tea.example", "de1.tea.example"),
            ),
        )

        // 204 counts as success, 429 as rate limited, 400, 413 and 415 as rejected, and 503, a
        // redirect and -1 as worth trying the next target.
        assertEquals(
            listOf(SUCCESS, RATE_LIMITED, REJECTED, REJECTED, REJECTED, TRY_NEXT, TRY_NEXT, TRY_NEXT),
            listOf(204, 429, 400, 413, 415, 503, 302, -1).map(ClientLogUploader::classify),
        )
        val now = 1_000_000_000L
        val min = 60_000L
        // The helper passes the last upload time and the blocked-until time, with 0 meaning none.
        fun allowed(kind: ClientLogUploader.Kind, last: Long, blocked: Long = 0L) =
            ClientLogUploader.isUploadAllowed(kind, now, last, blocked)
        assertFalse(allowed(CORE_ERROR, now - 10 * min))
        // Refused 10 minutes after the last core error but allowed after 15, so the interval lies
        // above 10 and at most 15 minutes.
        assertTrue(allowed(CORE_ERROR, now - 15 * min))
        assertTrue(allowed(CORE_ERROR, 0L)) // never sent
        assertTrue(allowed(CORE_ERROR, now + min)) // the clock moved back
        assertTrue(allowed(CRASH, now - min)) // a crash ignores the core-error interval
        // A block 14 minutes ahead holds but one 60 minutes ahead is ignored, so the back-off cap
        // lies between them.
        assertFalse(allowed(CRASH, 0L, now + 14 * min)) // 429 back-off
        assertTrue(allowed(CRASH, 0L, now + 60 * min)) // a block beyond the back-off is ignored

        // The second core error within the interval does not even build its log.
        val built = CountDownLatch(2)
        // The first call passes the interval check and builds its log, bringing the latch to 1.
        ClientLogUploader.uploadCoreErrorAsync { built.countDown(); "core error" }
        // Polls until the first log is built, so the second call comes after the upload time is
        // recorded.
        while (built.count == 2L) Thread.sleep(10)
        ClientLogUploader.uploadCoreErrorAsync { built.countDown(); "core error" }
        // The latch stays at 1 for a full second, so the second builder never ran.
        assertFalse(built.await(1, TimeUnit.SECONDS))
    }

    @Test
    fun crashHandlerWritesLogTriesUploadInBudgetAndCallsPreviousHandler() {
        // The original handler is restored in finally so later tests keep their default handling.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val seen = mutableListOf<Throwable>()
        try {
            // This recording handler is in place before onCreate, so the app's crash handler must
            // chain to it.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
            app.onCreate()
            val crash = IllegalStateException("boom")
            val started = System.currentTimeMillis()
            // The handler is called directly with a named thread, not by a real crash.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), crash)
            // The handler must return within the crash budget plus half a second, even when no
            // upload target answers.
            assertTrue(System.currentTimeMillis() - started < ClientLogUploader.CRASH_TOTAL_BUDGET_MS + 500)
            val log = File(app.filesDir, "crash.log").readText()
            assertTrue(log, log.startsWith("Thread: worker\nException: java.lang.IllegalStateException: boom\nApp: best.itea.vpn 1.4.23\n"))
            // The stack trace comes from this test, where the exception was created.
            assertTrue(log, "at best.itea.vpn.DiagnosticsTest" in log)
            // The previous handler receives the very same exception instance, exactly once.
            assertSame(crash, seen.single())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun bsProbeChoosesTiersProbesAndReportsNetwork() = ProbeCounter().use { bs ->
        fun node(name: String, port: Int = 9, type: NodeType = NodeType.REGULAR) =
            ServerNode(id = name, name = name, countryCode = "DE", host = "127.0.0.1", port = port, uuid = TestControl.UUID, type = type)
        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The SIM operator name and code set here come back in the probe's network info.
        shadowOf(tm).setSimOperatorName("Tele2")
        shadowOf(tm).setSimOperator("25020")
        fun probe(vararg nodes: ServerNode) = runBlocking { BsProbeManager.runProbe(app, nodes.toList()) }

        // Only the node typed BS is probed; the regular one is skipped.
        val flagged = probe(node("Германия"), node("wl", bs.port, NodeType.BS))
        assertEquals(listOf("wl"), flagged.results.map { it.nodeId })
        assertTrue(flagged.results.single().isSuccess && flagged.results.single().latencyMs >= 1)
        assertEquals(BsProbeManager.NetworkInfo("cellular", "Tele2", "25020"), flagged.networkInfo)
        // The probe's connection closed without sending, which the counter records once.
        assertEquals(1, bs.silent.get())

        // Without a BS-typed node, the node with BS in its name is chosen; port 9 has no listener
        // here, hence refused.
        val named = probe(node("Германия"), node("Node BS 2"))
        assertEquals(listOf("Node BS 2"), named.results.map { it.nodeId })
        assertEquals("refused", named.results.single().error)

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Switching the active network to wifi changes the reported network type.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        // Six nodes with no BS type or name: the probe takes the first four, in list order.
        val firstFour = probe(*Array(6) { node("n$it") })
        assertEquals(listOf("n0", "n1", "n2", "n3"), firstFour.results.map { it.nodeId })
        assertEquals("wifi", firstFour.networkInfo.networkType)
    }

    @Test
    fun bsProbeRunsOnCellularOncePer45MinFromSettingsAndFromDeepLink() = TestControl().use { control ->
        ProbeCounter().use { bs ->
            ProbeCounter().use { plain ->
                control.installApp()
                control.storeRemoteConfig()
                // Two nodes in one subscription, joined by a newline, each served by its own
                // counter.
                control.subscriptions[KEY] = listOf(vless("🇩🇪 Германия", port = plain.port), vless("БС Белый список", port = bs.port))
                    .joinToString("\n")
                // Ping rounds reach both nodes alike (a moment apart); the probe reaches only the БС one.
                fun probes() = bs.silent.get() - plain.silent.get()
                val driver = AppDriver(rule)
                driver.type(KEY)
                driver.click("Обновить подписку")
                assertTrue(driver.waitFor { "Германия" in driver.texts() })
                // Robolectric's network is cellular: a ping round runs the probe, the next one within 45 min does not.
                rule.onNodeWithContentDescription("Обновить пинг").performClick()
                // Robolectric's network counts as cellular, so the first ping round also probes.
                assertTrue(driver.waitFor { probes() == 1 })
                rule.onNodeWithContentDescription("Обновить пинг").performClick()
                // A second round within 45 minutes must not probe; three seconds give it time to
                // try.
                driver.pause(3_000)
                assertEquals(1, probes())
                driver.click("Настройки")
                assertTrue(driver.waitFor { "Проверить БС сейчас" in driver.texts() })
                // The settings button probes regardless of the 45 minute window.
                driver.click("Проверить БС сейчас")
                assertTrue(driver.waitFor { probes() == 2 })

                // A cold start opened by the link probes the nodes it restores.
                control.installApp(fresh = false)
                // A cold start through the check-bs link probes the restored nodes.
                val linked = AppDriver(rule, Intent(Intent.ACTION_VIEW, Uri.parse("teavpn://check-bs")))
                assertTrue(linked.waitFor { probes() == 3 })
                // A further second without change shows the link started exactly one probe.
                linked.pause(1_000)
                assertEquals(3, probes())
            }
        }
    }

    /** A node port that counts the connections that close without sending (the probe's, the plain pings'). */
    private class ProbeCounter : AutoCloseable {
        /**
         * Port 0 asks the system for a free loopback port, with a backlog of 50.
         */
        private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val port = server.localPort
        val silent = AtomicInteger()

        init {
            // A daemon thread does not keep the test JVM alive if close is never reached.
            thread(isDaemon = true) {
                // runCatching absorbs read timeouts and the accept failure that follows close,
                // which also ends the loop.
                while (!server.isClosed) runCatching {
                    // A read of -1 means the peer closed without sending; a peer that sends a byte
                    // or stays silent for 5 s is not counted.
                    server.accept().use { it.soTimeout = 5_000; if (it.getInputStream().read() < 0) silent.incrementAndGet() }
                }
            }
        }

        override fun close() = server.close()
    }
}
