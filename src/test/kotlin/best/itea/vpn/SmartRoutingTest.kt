/*
 * Tests smart routing at several levels. It covers ConfigBuilder's Xray JSON for each routing mode
 * and FailoverController's БС decisions and node-choice rules. It also covers PingEngine's
 * carrier-whitelist canaries against a local TLS server, the app entering БС after repeated
 * misses, TeaVpnService's watchdog reload and stale-result dropping, NetworkWatcher's delayed
 * switch, and catalog sync after a failure. Logic tests use ServerNode fixtures built here and
 * read the generated JSON with hostOf and routeOf. App tests go through TestControl and AppDriver
 * and advance the Robolectric main looper by hand or through waitUntil. ConfigBuilder's remote
 * config is process-wide, so tests that change it reset it to an empty RemoteClientConfig.
 */
package best.itea.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import best.itea.vpn.TestControl.Companion.KEY
import best.itea.vpn.TestControl.Companion.vless
import best.itea.vpn.core.config.ConfigBuilder
import best.itea.vpn.core.config.HevTunConfig
import best.itea.vpn.core.config.SubscriptionParser
import best.itea.vpn.core.failover.SmartSession
import best.itea.vpn.core.model.NetworkType
import best.itea.vpn.core.model.NodeType
import best.itea.vpn.core.model.RemoteClientConfig
import best.itea.vpn.core.model.RoutingMode
import best.itea.vpn.core.model.ServerNode
import best.itea.vpn.core.model.SmartTrafficMode
import best.itea.vpn.core.model.VpnState
import best.itea.vpn.core.network.FailoverController
import best.itea.vpn.core.network.NetworkWatcher
import best.itea.vpn.core.network.PingEngine
import best.itea.vpn.core.service.CoreCommandSequencer
import best.itea.vpn.core.service.LastAppliedConfigStore
import best.itea.vpn.core.service.TeaVpnService
import best.itea.vpn.data.SubscriptionLoader
import best.itea.vpn.data.PreferencesManager
import best.itea.vpn.ui.viewmodel.MainViewModel
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SmartRoutingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Every fixture host is "<id>.test" on port 443, so hostOf returns names such as de.test that
     * identify the chosen node.
     */
    private fun node(id: String, name: String, cc: String, ping: Int? = 50, users: Int = 0, type: NodeType = NodeType.REGULAR) =
        ServerNode(id, name, cc, "$id.test", 443, TestControl.UUID, TestControl.PBK, type = type, pingMs = ping, onlineUsers = users)

    /**
     * Pings are RU 30, DE 40, БС 60 and NL 80 ms, so a pick that is not simply the lowest ping
     * shows up in the assertions below.
     */
    private val de = node("de", "Германия", "DE", ping = 40)
    private val nl = node("nl", "Нидерланды", "NL", ping = 80)
    private val ru = node("ru", "Россия", "RU", ping = 30)
    private val bs = node("bs", "БС Белый список", "BS", ping = 60, type = NodeType.BS)
    private val nodes = listOf(de, nl, ru, bs)

    /**
     * Turns a JSONArray of objects into a List so the collection helpers can search it.
     */
    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

    /** Host an Xray outbound finally sends to ("freedom"/"blackhole" for the others). */
    private fun JSONObject.hostOf(tag: String): String = getJSONArray("outbounds").objects().first { it.getString("tag") == tag }
        .let { it.optJSONObject("settings")?.optJSONArray("vnext")?.getJSONObject(0)?.getString("address") ?: it.getString("protocol") }

    /** Outbound of the first routing rule that names [domain]; auto-protection when none does. */
    private fun JSONObject.routeOf(domain: String): String = getJSONObject("routing").getJSONArray("rules").objects()
        .firstOrNull { it.optJSONArray("domain")?.toString()?.contains("\"domain:$domain\"") == true }
        ?.getString("outboundTag") ?: "auto-protection"

    @Test
    fun routingPlansReachTheCoreForEachMode() {
        // The blocked domain is given in mixed case; it is looked up below as bad.example.
        ConfigBuilder.applyRemoteConfig(RemoteClientConfig(extraBlockedDomains = listOf("Bad.example"), remoteDns = "9.9.9.9"))
        try {
            val auto = ConfigBuilder.buildConfig(nodes)
            // The generated config must pass the HEV tunnel's own check before its content is
            // examined.
            assertTrue(HevTunConfig.acceptsCoreConfig(auto))
            val x = JSONObject(auto)
            // In Xray the first outbound takes all traffic no rule matches, so auto-protection
            // must come first.
            assertEquals("auto-protection", x.getJSONArray("outbounds").getJSONObject(0).getString("tag"))
            // General traffic is expected on DE even though RU answers faster at 30 ms.
            assertEquals("de.test", x.hostOf("auto-protection"))
            assertEquals("smart-ai", x.routeOf("chatgpt.com"))
            assertEquals("de.test", x.hostOf("smart-ai"))
            assertEquals("smart-youtube", x.routeOf("youtube.com"))
            // YouTube is expected on the RU node, the reverse of the general pick.
            assertEquals("ru.test", x.hostOf("smart-youtube"))
            assertEquals("smart-content", x.routeOf("pornhub.com"))
            assertEquals("direct", x.routeOf("gosuslugi.ru"))
            // The rule's outbound has no vnext, so hostOf yields its protocol, blackhole.
            assertEquals("blackhole", x.hostOf(x.routeOf("bad.example")))
            assertEquals("9.9.9.9", x.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).getString("address"))
            // With direct RU routing off, a .ru domain has no direct rule and falls to
            // auto-protection.
            assertEquals("auto-protection", JSONObject(ConfigBuilder.buildConfig(nodes, enableDirectRuRouting = false)).routeOf("gosuslugi.ru"))

            // БС active or ALWAYS_BS: everything leaves through the БС node, no smart routes.
            for (bsPlan in listOf(ConfigBuilder.buildConfig(nodes, isBsActive = true), ConfigBuilder.buildConfig(nodes, routingMode = RoutingMode.ALWAYS_BS))) {
                assertEquals("bs.test", JSONObject(bsPlan).hostOf("auto-protection"))
                assertEquals("auto-protection", JSONObject(bsPlan).routeOf("chatgpt.com"))
            }
            // The positional arguments select node "nl" in MANUAL mode, which overrides the
            // ping-based choice.
            assertEquals("nl.test", JSONObject(ConfigBuilder.buildConfig(nodes, "nl", RoutingMode.MANUAL)).hostOf("auto-protection"))
            // A link that says security=none gets no TLS, on port 443 too.
            val plain = SubscriptionParser.parseVlessLink("vless://${TestControl.UUID}@plain.test:443?security=none#Plain")!!
            assertEquals("none", JSONObject(ConfigBuilder.buildConfig(listOf(plain), plain.id, RoutingMode.MANUAL))
                .getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getString("security"))

            // The HEV tunnel feeds the core's SOCKS inbound; a tun inbound is refused.
            x.getJSONArray("inbounds").put(JSONObject().put("tag", "tun").put("protocol", "tun"))
            assertFalse(HevTunConfig.acceptsCoreConfig(x.toString()))
        } finally {
            ConfigBuilder.applyRemoteConfig(RemoteClientConfig())
        }
    }

    @Test
    fun bsIsEnteredOnDeadForeignNodesWhitelistOrForceAndLeftAfterConfirmations() {
        // Clears any forceBsGlobally or other remote settings left by earlier code.
        ConfigBuilder.applyRemoteConfig(RemoteClientConfig())
        // A fresh instance so BS state from other tests cannot leak in; the calls below build on
        // each other's state.
        val fc = FailoverController()
        val dead = listOf(de.copy(pingMs = null, isAvailable = false), ru, bs)
        // With every node unreachable, БС included, no change is reported.
        assertFalse(fc.evaluateNetworkState(nodes.map { it.copy(pingMs = null) }, isCellular = false))
        // A live RU node does not keep the foreign route up.
        assertTrue(fc.evaluateNetworkState(dead, isCellular = false))
        assertEquals("Внешние узлы недоступны. Активирован маршрут БС", fc.failoverReason.value)
        assertTrue(fc.evaluateNetworkState(nodes, isCellular = false))
        assertFalse(fc.evaluateNetworkState(nodes, isCellular = false))

        // On cellular, a detected carrier whitelist switches to БС even though every node is
        // healthy.
        assertTrue(fc.evaluateNetworkState(nodes, isCellular = true, carrierWhitelistDetected = true))
        assertEquals("Обнаружены Белые списки оператора. Включен маршрут БС", fc.failoverReason.value)
        // With auto БС off, the same cellular whitelist inputs over dead foreign nodes report no
        // change.
        assertFalse(fc.evaluateNetworkState(dead, isCellular = true, carrierWhitelistDetected = true, autoBsEnabled = false))

        ConfigBuilder.applyRemoteConfig(RemoteClientConfig(forceBsGlobally = true))
        try {
            // Forced БС applies with healthy nodes and auto БС off, and gives its own reason text.
            assertTrue(fc.evaluateNetworkState(nodes, isCellular = false, autoBsEnabled = false))
            assertEquals("Режим БС включён администратором", fc.failoverReason.value)
        } finally {
            ConfigBuilder.applyRemoteConfig(RemoteClientConfig())
        }
    }

    @Test
    fun nodeChoiceKeepsHysteresisAndHolds() {
        // Current node with ping 100 and 3 users, against NL at ping 80 with none.
        val busy = de.copy(pingMs = 100, onlineUsers = 3)
        val now = System.currentTimeMillis()
        with(FailoverController) {
            // With the fourth argument at 240 the candidate wins; at 400 the current node is kept.
            assertSame(nl, chooseWithHysteresis(busy, nl, SmartTrafficMode.GENERAL, 240) { true })
            assertSame(busy, chooseWithHysteresis(busy, nl, SmartTrafficMode.GENERAL, 400) { true })
            // With healthy switches disallowed, the trailing predicate decides: true keeps the
            // current node, false lets NL take over.
            assertSame(busy, chooseWithHysteresis(busy, nl, SmartTrafficMode.GENERAL, 240, allowHealthySwitch = false) { true })
            assertSame(nl, chooseWithHysteresis(busy, nl, SmartTrafficMode.GENERAL, 240, allowHealthySwitch = false) { false })

            // Hold is 90 with times in ms. A node chosen 10 s ago is held, and one chosen 100 s
            // ago can be replaced.
            assertSame(busy, chooseAiWithHold(busy, nl, 240, 90, selectedAtMs = now - 10_000, nowMs = now))
            assertSame(nl, chooseAiWithHold(busy, nl, 240, 90, selectedAtMs = now - 100_000, nowMs = now))
            // With RU as the current node the hold does not keep it, even though it was chosen
            // this instant.
            assertSame(nl, chooseAiWithHold(ru, nl, 240, 90, selectedAtMs = now, nowMs = now))

            val busyRu = ru.copy(onlineUsers = 9)
            val idleRu = ru.copy(id = "ru2")
            // Selected 1 h (3,600,000 ms) ago. A 86,400 s hold keeps the busy node, and a 600 s
            // hold has run out, so the idle one wins.
            assertSame(busyRu, chooseYoutubeWithHold(busyRu, idleRu, 240, 86_400, selectedAtMs = now - 3_600_000, nowMs = now))
            assertSame(idleRu, chooseYoutubeWithHold(busyRu, idleRu, 240, 600, selectedAtMs = now - 3_600_000, nowMs = now))
            // An unavailable current node is replaced at once, whatever the hold.
            assertSame(idleRu, chooseYoutubeWithHold(busyRu.copy(isAvailable = false), idleRu, 240, 86_400, selectedAtMs = now, nowMs = now))
        }
    }

    @Test
    fun carrierWhitelistNeedsAnRuCanaryAndNoForeignOne() {
        tlsServer().use { tls ->
            val context = RuntimeEnvironment.getApplication()
            // Each canary entry is host:port, with an optional third part, here ya.ru. Port 9 on
            // loopback is expected to refuse.
            val open = "127.0.0.1:${tls.localPort}:ya.ru"
            val closed = "127.0.0.1:9"
            // The RU list starts with the closed canary, so one reachable RU entry must be enough.
            fun check(ru: String, foreign: String) = runBlocking {
                PingEngine.isCarrierWhitelistActive(context, RemoteClientConfig(canaryRuHosts = listOf(closed, ru), canaryForeignHosts = listOf(foreign)))
            }
            // A whitelist needs a reachable RU canary and an unreachable foreign one; both open or
            // both closed is no whitelist.
            assertTrue(check(open, closed))
            assertFalse(check(open, open))
            assertFalse(check(closed, closed))
        }
    }

    @Test
    fun appEntersBsOnTheThirdMissOfItsForeignNode() = TestControl().use { control ->
        val context = RuntimeEnvironment.getApplication()
        // Sets the watchdog interval to 120 s, so pings in this test come from the manual refresh
        // below.
        assertTrue(control.installApp().restoreSignedRemoteConfig(control.remoteConfig { getJSONObject("smart_connect").put("watchdog_interval_sec", 120) }, 0L))
        runBlocking { PreferencesManager(context).setAutoBsFailover(true) }
        // Not in use() because it is closed mid-test to make the foreign node stop answering.
        val foreign = tlsServer()
        tlsServer().use { white ->
            control.subscriptions[KEY] = vless("🇩🇪 Германия", port = foreign.localPort) + "\n" + vless("БС Белый список", port = white.localPort)
            val app = AppDriver(rule)
            app.type(KEY)
            app.click("Обновить подписку")
            assertTrue(app.waitFor { "Германия" in app.texts() })
            fun bsAfterPing(): Boolean {
                // The refresh icon on the server card (the card itself opens the list).
                rule.onNode(hasClickAction() and hasAnyChild(hasContentDescription("Обновить пинг")), useUnmergedTree = true).performClick()
                // Waits until the ellipsis is gone, meaning the ping round has finished.
                assertTrue(app.waitFor { "…" !in app.texts() })
                return "Маршрут БС активен" in app.texts()
            }
            // First round: the foreign node answers, so no БС.
            assertFalse(bsAfterPing())
            foreign.close()
            // After the node is closed, the first two misses keep the foreign route and the third
            // activates БС.
            assertFalse(bsAfterPing())
            assertFalse(bsAfterPing())
            assertTrue(bsAfterPing())
            // Its view model stays in БС: it must not act on later tests' state.
            app.scenario.close()
        }
        // Resets the service status the app reported, so later tests see a disconnected VPN.
        TeaVpnService.updateStatusFromApp(context, false)
    }

    @Test
    fun watchdogHotReloadsAChangedConfigAndDropsStaleResults() = TestControl().use { control ->
        val context = RuntimeEnvironment.getApplication()
        val repository = control.installApp()
        assertTrue(repository.restoreSignedRemoteConfig(control.remoteConfig { getJSONObject("smart_connect").put("watchdog_interval_sec", 120) }, 0L))
        control.subscriptions[KEY] = vless("🇩🇪 Германия") + "\n" + vless("🇳🇱 Нидерланды", port = 10)
        // The subscription order is DE then NL, destructured straight from the loaded node list.
        val (de, nl) = runBlocking { SubscriptionLoader(KEY, repository)() }.getOrThrow()
        // Starts on NL, so a later switch to DE can only come from the watchdog.
        val started = ConfigBuilder.buildConfig(listOf(de, nl), nl.id)
        ShadowVpnService.setPrepareResult(null)
        // The service is built directly, bypassing the UI, so the test can call its private
        // methods on this instance.
        val service = Robolectric.buildService(TeaVpnService::class.java).create().get()
        service.onStartCommand(Intent(TeaVpnService.ACTION_CONNECT).putExtra(TeaVpnService.EXTRA_CONFIG_JSON, started), 0, 1)
        try {
            assertTrue(waitUntil { TeaVpnService.vpnState.value == VpnState.CONNECTED })
            // The watchdog's probe picks DE and reloads the running core with it.
            val generation = TeaVpnService.coreGeneration
            // One watchdog reload bumps coreGeneration by exactly one; the endpoint check confirms
            // it moved to DE.
            assertTrue(waitUntil { TeaVpnService.coreGeneration == generation + 1 })
            assertEquals(de.host to de.port, TeaVpnService.activePrimaryEndpoint())

            // A result made stale by a newer command, or by leaving smart mode, is dropped.
            val running = SmartSession.appliedConfigJson
            // Private method taking config, node name, a Boolean and the base command sequence,
            // reached through reflection.
            val apply = TeaVpnService::class.java.getDeclaredMethod("applySmartFailover", String::class.java,
                String::class.java, Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType).apply { isAccessible = true }
            // The current command sequence; results built on anything older count as stale.
            val seq = (TeaVpnService::class.java.getDeclaredField("commandSequencer").apply { isAccessible = true }
                .get(service) as CoreCommandSequencer).snapshot()
            // Puts the started config back as applied, replays an old result, and reports whether
            // appliedConfigJson returns to the running config within the wait.
            fun dropped(baseSeq: Long): Boolean {
                SmartSession.appliedConfigJson = started
                apply.invoke(service, started, nl.name, false, baseSeq)
                return waitUntil { SmartSession.appliedConfigJson == running }
            }
            // One step behind the snapshot, so a newer command has superseded it.
            assertTrue(dropped(seq - 1))
            runBlocking { PreferencesManager(context).setRoutingMode(RoutingMode.MANUAL) }
            // The sequence is current, but MANUAL mode means smart results no longer apply.
            assertTrue(dropped(seq))
            // Neither replay reloaded the core: the generation is still the watchdog's.
            assertEquals(generation + 1, TeaVpnService.coreGeneration)
        } finally {
            service.onStartCommand(Intent(TeaVpnService.ACTION_DISCONNECT), 0, 2)
            assertTrue(waitUntil { TeaVpnService.vpnState.value == VpnState.DISCONNECTED })
            // Clears the persisted last config so later tests do not restore it.
            LastAppliedConfigStore.clearAsync(context)
        }
    }

    @Test
    fun networkWatcherKeepsWifiBesideCellularAndDeliversAQuickSwitchLate() {
        val context = RuntimeEnvironment.getApplication()
        val watcher = NetworkWatcher(context)
        var heard = 0
        watcher.startListening { heard++ }
        // single() asserts the watcher registered exactly one network callback.
        val callback = shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        // Each capability set has one transport plus NOT_VPN, as an underlying network reports it.
        fun caps(transport: Int) = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        val cellular = ShadowNetwork.newInstance(1)
        callback.onCapabilitiesChanged(cellular, caps(NetworkCapabilities.TRANSPORT_CELLULAR))
        // The first network is reported at once.
        assertEquals(1, heard)
        // Wi-Fi joins at once, and the cellular network stays up and keeps reporting.
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(2), caps(NetworkCapabilities.TRANSPORT_WIFI))
        callback.onCapabilitiesChanged(cellular, caps(NetworkCapabilities.TRANSPORT_CELLULAR))
        assertEquals(NetworkType.WIFI, watcher.currentNetworkType.value)
        // The type already reads WIFI, but the listener has not heard of the switch yet; a repeat
        // cellular report adds nothing.
        assertEquals(1, heard)
        // The switch reaches the listener when the 4 s window ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(2, heard)
        watcher.stopListening()
    }

    @Test
    fun aFailedCatalogSyncIsNotRetriedInALoopAndAManualConnectSyncs() = TestControl().use { control ->
        control.installApp()
        control.storeRemoteConfig()
        control.subscriptions[KEY] = vless("🇩🇪 Германия")
        val app = AppDriver(rule)
        app.type(KEY)
        app.click("Обновить подписку")
        assertTrue(app.waitFor { "Германия" in app.texts() })
        val viewModel = ViewModelProvider(app.activity)[MainViewModel::class.java]
        viewModel.setSmartConnect(false)
        assertTrue(app.waitFor { viewModel.routingMode.value == RoutingMode.MANUAL })
        // Drains the server's recorded requests without waiting and counts those for this
        // subscription; each call sees only requests since the last.
        fun subscriptionRequests() =
            generateSequence { control.server.takeRequest(0, TimeUnit.MILLISECONDS) }.count { it.path == "/sub/$KEY" }
        // Discards requests from the initial load so counting starts at zero.
        subscriptionRequests()

        // The server's catalog moved on while its subscription host is down: the ping's sync fails once.
        control.bodyLoads = TestControl.loads(mapOf("127.0.0.1:9" to JSONObject().put("online", 1))).put("catalog_hash", "next")
        // Only the subscription path fails; other endpoints keep their normal responses.
        control.override["/sub/$KEY"] = MockResponse().setResponseCode(503)
        viewModel.refreshPings()
        var failed = 0
        // Counts are summed because each call drains what it saw.
        assertTrue(app.waitFor { failed += subscriptionRequests(); failed > 0 })
        app.pause(3_000)
        // After 3 s more, the total is still one, so the failure started no retry loop.
        assertEquals(1, failed + subscriptionRequests())

        // The host is back: a connect in manual mode syncs the catalog.
        control.override.clear()
        ShadowVpnService.setPrepareResult(null)
        app.click("Подключить VPN")
        assertTrue(app.waitFor { TeaVpnService.vpnState.value == VpnState.CONNECTED })
        // Advances the main looper clock past the 1.5 s sync delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertTrue(app.waitFor { subscriptionRequests() > 0 })
        app.click("Отключить VPN")
        assertTrue(app.waitFor { TeaVpnService.vpnState.value == VpnState.DISCONNECTED })
        // Closes the activity so its view model cannot act on later tests' state.
        app.scenario.close()
    }

    /**
     * Polls every 50 ms and idles the main looper each round, so posted work can run. Returns
     * false once timeoutMs (10 s by default) has passed without done() being true.
     */
    private fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return true
    }

    /** A TLS server on this machine that completes handshakes. */
    private fun tlsServer(): ServerSocket {
        // Port 0 picks a free port; a backlog of 50 on loopback only.
        val server = TLS.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // The accept loop ends when accept throws, as it does once the socket is closed.
                val socket = runCatching { server.accept() as SSLSocket }.getOrNull() ?: break
                // Each client gets its own thread that completes the handshake and then blocks on
                // a read, holding the connection open until the peer closes; errors are ignored.
                thread(isDaemon = true) { runCatching { socket.use { it.startHandshake(); it.inputStream.read() } } }
            }
        }
        return server
    }

    companion object {
        /** Server side of a throw-away self-signed certificate made by keytool. */
        private val TLS: SSLContext by lazy {
            // The temp file is deleted first so keytool creates a new keystore at that path.
            val file = File.createTempFile("canary", ".p12").apply { delete(); deleteOnExit() }
            val pass = "canary-pass"
            // Uses keytool from the running JDK to make an EC key pair with a self-signed
            // certificate in PKCS12.
            ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC",
                "-alias", "canary", "-dname", "CN=canary", "-keystore", file.path, "-storepass", pass, "-storetype", "PKCS12")
                .inheritIO().start().waitFor()
            val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass.toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass.toCharArray()) }
            // Key managers only; a server does not need trust managers to present its certificate.
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }
    }
}
