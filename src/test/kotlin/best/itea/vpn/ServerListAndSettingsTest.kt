/*
 * Drives the server list and settings through the UI and the view model. It then checks what lands
 * in preferences and in the core config that the service applies. loadedApp is the shared setup:
 * it installs the app, stores a remote config and serves a three-node subscription (two regular
 * nodes and one БС node). It returns once the list shows Германия. Both tests start from that
 * state and then either pick a server or change settings and connect.
 */
package best.itea.vpn

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import best.itea.vpn.TestControl.Companion.KEY
import best.itea.vpn.TestControl.Companion.vless
import best.itea.vpn.core.failover.SmartSession
import best.itea.vpn.core.model.RoutingMode
import best.itea.vpn.core.model.VpnState
import best.itea.vpn.core.service.TeaVpnService
import best.itea.vpn.data.PreferencesManager
import best.itea.vpn.ui.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ServerListAndSettingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A new PreferencesManager for each read, over the Robolectric application, so every read goes
     * to stored values.
     */
    private val prefs get() = PreferencesManager(RuntimeEnvironment.getApplication())

    /**
     * netherlandsPort lets a test point the NL node at a live socket; the default port 10 is used
     * for a node that gets no answer.
     */
    private fun loadedApp(control: TestControl, netherlandsPort: Int = 10): AppDriver {
        control.installApp()
        control.storeRemoteConfig()
        control.subscriptions[KEY] = listOf(vless("🇩🇪 Германия"), vless("🇳🇱 Нидерланды", port = netherlandsPort), vless("БС Белый список", port = 11))
            .joinToString("\n")
        return AppDriver(rule).apply {
            type(KEY)
            click("Обновить подписку")
            assertTrue(waitFor { "Германия" in texts() })
        }
    }

    @Test
    fun refreshMeasuresAndSelectingAServerPersistsItInManualMode() = TestControl().use { control ->
        val reachable = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val app = loadedApp(control, reachable.localPort)
        app.click("Германия")
        // The refresh icon pings the nodes: the one that answers gets its time in ms.
        app.click("Обновить пинг")
        // Matches a measured time of one to four digits followed by "мс"; the current texts are
        // the failure message.
        assertTrue(app.texts().toString(), app.waitFor { app.texts().any { it.matches(Regex("\\d{1,4} мс")) } })
        // Closed once the ping has shown, since later steps only select and read preferences.
        reachable.close()
        // The tab labels carry counts: one БС node and two regular nodes from the subscription.
        app.click("БС (1)")
        assertTrue(app.texts().toString(), "БС Белый список" in app.texts())
        app.click("Обычные (2)")
        app.click("Нидерланды")

        assertTrue(app.texts().toString(), app.waitFor { "Нидерланды" in app.texts() && "Ручной выбор" in app.texts() })
        val selected = runBlocking { prefs.selectedNodeId.first() }
        assertTrue(selected, selected.startsWith("127.0.0.1_${reachable.localPort}_"))
        // Choosing a server by hand also switches the stored routing mode to MANUAL.
        assertEquals(RoutingMode.MANUAL, runBlocking { prefs.routingMode.first() })
    }

    @Test
    fun settingsPersistAndShapeTheNextConfigAndTheBsRoute() = TestControl().use { control ->
        val app = loadedApp(control)
        val viewModel = ViewModelProvider(app.activity)[MainViewModel::class.java]

        viewModel.setDirectRu(false)
        viewModel.setSmartConnect(false)
        // Turning smart connect off is what moves routing to MANUAL; waitFor lets both flows
        // settle before preferences are read.
        assertTrue(app.waitFor { viewModel.routingMode.value == RoutingMode.MANUAL && !viewModel.directRuEnabled.value })
        assertFalse(runBlocking { prefs.directRuRouting.first() })
        ShadowVpnService.setPrepareResult(null) // the user's VPN consent is given
        app.click("Подключить VPN")
        assertTrue(app.waitFor { TeaVpnService.vpnState.value == VpnState.CONNECTED })
        // Read from SmartSession after connecting, so the checks cover the config the service
        // actually applied.
        val config = SmartSession.appliedConfigJson.orEmpty()
        assertFalse("direct RU domains left out", "domain:sberbank.ru" in config)
        // Only the text after the routing key is searched, so an outbound that merely defines the
        // smart-youtube tag does not count.
        assertFalse("no smart routes in manual mode", "smart-youtube\"" in config.substringAfter("\"routing\""))
        app.click("Отключить VPN")
        assertTrue(app.waitFor { TeaVpnService.vpnState.value == VpnState.DISCONNECTED })

        // Every node is unreachable: with automatic БС on the БС route comes on, off takes it away.
        viewModel.setAutoBs(true)
        // Every node here is unreachable (NL and БС sit on ports with nothing listening), so
        // turning auto БС on activates the БС route.
        assertTrue(app.waitFor { viewModel.isBsActive.value })
        assertTrue(runBlocking { prefs.autoBsFailover.first() })
        viewModel.setAutoBs(false)
        assertTrue(app.waitFor { !viewModel.isBsActive.value })
    }
}
