/*
 * Exercises the signed remote config path from verification to visible effect, under Robolectric.
 * Envelopes are checked for format, key, signer and freshness. An accepted config is expected to
 * change tunnel settings, failover settings, version policy, routing domains and subscription
 * merging. A cached config is expected to drive banners, a catalog resync and a version block in
 * the running UI. Each test gets the repository from its own TestControl through installApp and
 * signs configs with control.remoteConfig. Tests that change process-wide objects (ConfigBuilder,
 * FailoverController, TileVersionGate) put them back before they end, so later tests start from
 * defaults.
 */
package best.itea.vpn

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import best.itea.vpn.TestControl.Companion.KEY
import best.itea.vpn.TestControl.Companion.loads
import best.itea.vpn.TestControl.Companion.nowSeconds
import best.itea.vpn.TestControl.Companion.vless
import best.itea.vpn.core.config.ConfigBuilder
import best.itea.vpn.core.model.VpnState
import best.itea.vpn.core.network.FailoverController
import best.itea.vpn.core.security.SignedControl
import best.itea.vpn.core.service.TeaVpnService
import best.itea.vpn.core.service.TileVersionGate
import best.itea.vpn.data.SubscriptionLoader
import best.itea.vpn.data.PreferencesManager
import best.itea.vpn.ui.viewmodel.MainViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * Robolectric provides the Android framework, so the activity, the VpnService and the main looper
 * run inside the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    /**
     * The rule launches no activity of its own; a test that needs the UI builds an AppDriver on
     * it.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun signedConfigIsRefusedUnlessWellFormedTrustedSignedAndFresh() = TestControl().use { control ->
        val repository = control.installApp()
        val now = nowSeconds()
        val good = control.remoteConfig(now)
        // Copies the accepted envelope with one top-level field replaced, so each of the next two
        // refusals comes from that one field.
        fun altered(key: String, value: String) = JSONObject(good).put(key, value).toString()
        assertFalse(repository.restoreSignedRemoteConfig(altered("format", "tea-signed-v0"), 0L))
        assertFalse(repository.restoreSignedRemoteConfig(altered("key_id", "tea-control-1"), 0L))
        // The envelope comes from a separate TestControl, so it is fresh and well formed but not
        // signed by this control.
        assertFalse(repository.restoreSignedRemoteConfig(TestControl().use { it.remoteConfig(now) }, 0L))
        // The untouched envelope is accepted only after the refusals, so no earlier acceptance can
        // have raised the rollback floor behind them.
        assertTrue(repository.restoreSignedRemoteConfig(good, 0L))
        // Rollback: nothing older than what was accepted (or persisted) is applied.
        assertFalse(repository.restoreSignedRemoteConfig(control.remoteConfig(now - 60), 0L))
        // Here the floor comes from the second argument. The accepted config is at now, so
        // in-memory state alone would let now+5 through, but now+5 is older than the floor of
        // now+10, so it is refused.
        assertFalse(repository.restoreSignedRemoteConfig(control.remoteConfig(now + 5), now + 10))
        // Verified directly on SignedControl so the rejection reason can be compared. A signed_at
        // 172,800 s ahead is beyond the allowed future skew.
        val future = control.signedControl.verifyConfigEnvelope(control.remoteConfig(now + 2 * 86_400))
        assertEquals(SignedControl.ConfigResult.Rejected("signed_at too far in future"), future)
    }

    @Test
    fun acceptedConfigReachesTunnelRoutingWeightsAndSubscription() = TestControl().use { control ->
        val repository = control.installApp()
        // The accepted config changes process-wide settings, and the finally block restores them
        // even if an assertion fails.
        try {
            assertTrue(repository.restoreSignedRemoteConfig(control.remoteConfig {
                // The requested MTU is 9000, yet the test expects 1500 from ConfigBuilder.tunMtu.
                // The domain is given in mixed case on purpose, because the core config is
                // expected to hold it lowercased.
                put("routing", JSONObject().put("tun_mtu", 9000).put("direct_dns", "10.0.0.53")
                    .put("extra_direct_domains", JSONArray(listOf("Shop.example"))).put("ai_domains", JSONArray(listOf("new-ai.example"))))
                // Editing smart_connect in place relies on the base config from remoteConfig
                // already containing that object.
                getJSONObject("smart_connect").put("bs_exit_confirmations", 3).put("force_bs_globally", true)
                put("emergency_nodes", JSONArray(listOf(vless("🇫🇮 Финляндия", port = 12))))
                // The app version checked below, 1.4.23, sorts below this minimum of 1.5.0, so it
                // must be disallowed.
                put("version_policy", JSONObject().put("min_supported_version", "1.5.0"))
            }, 0L))
            assertEquals(1500, ConfigBuilder.tunMtu())
            assertEquals(3, FailoverController.bsExitConfirmations)
            assertTrue(FailoverController.forceBsGlobally)
            assertFalse(repository.remoteConfig.value.isVersionAllowed("1.4.23"))

            control.subscriptions[KEY] = vless("🇩🇪 Германия")
            // The loader is invoked as a function and returns a Result; getOrThrow makes any load
            // failure fail the test.
            val nodes = runBlocking { SubscriptionLoader(KEY, repository)() }.getOrThrow()
            // The signed emergency node (port 12) is expected after the subscription's own node,
            // not in place of it.
            assertEquals(listOf("🇩🇪 Германия", "🇫🇮 Финляндия"), nodes.map { it.name })
            val core = ConfigBuilder.buildConfig(nodes)
            // The core JSON is the assertion message, so a failure prints the whole config.
            assertTrue(core, "\"domain:new-ai.example\"" in core && "\"domain:shop.example\"" in core && "10.0.0.53" in core)
        } finally {
            TestControl.resetAppState()
        }
    }

    @Test
    fun cachedConfigShowsBannersSyncsCatalogAfterConnectAndVersionBlockStopsTunnel() = TestControl().use { control ->
        val context = RuntimeEnvironment.getApplication()
        val repository = control.installApp()
        val signedAt = nowSeconds()
        runBlocking {
            // Written straight to preferences before any UI starts, so the banners must come from
            // the stored config. The second argument records its signed_at.
            PreferencesManager(context).saveSignedRemoteConfig(control.remoteConfig(signedAt) {
                put("version_policy", JSONObject().put("latest_version", "9.9.9"))
                put("announcement", JSONObject().put("enabled", true).put("text", "Плановые работы в 03:00"))
            }, signedAt)
        }
        val app = AppDriver(rule)
        assertTrue(app.waitFor { "Доступна версия 9.9.9" in app.texts() && "Плановые работы в 03:00" in app.texts() })
        control.subscriptions[KEY] = vless("🇩🇪 Германия")
        app.type(KEY)
        app.click("Обновить подписку")
        assertTrue(app.waitFor { "Германия" in app.texts() })

        // Connected, the app reloads a catalog that the signed loads say has changed.
        ShadowVpnService.setPrepareResult(null)
        app.click("Подключить VPN")
        assertTrue(app.waitFor { TeaVpnService.vpnState.value == VpnState.CONNECTED })
        control.subscriptions[KEY] = vless("🇩🇪 Германия") + "\n" + vless("🇳🇱 Нидерланды", port = 10)
        // The loads report a new catalog_hash. That hash, not the changed subscription body alone,
        // is what the connected app acts on.
        control.bodyLoads = loads(mapOf("127.0.0.1:9" to JSONObject().put("online", 1))).put("catalog_hash", "v2")
        // The sync waits 1.5 s on the main looper, whose clock only moves when told.
        shadowOf(Looper.getMainLooper()).apply { idle(); idleFor(Duration.ofSeconds(2)) }
        assertTrue(app.waitFor { repository.profile.value.nodes.size == 2 })

        // A newer signed config blocks this version: the tunnel stops and connecting is refused.
        assertTrue(repository.restoreSignedRemoteConfig(control.remoteConfig(signedAt + 1) {
            // signedAt + 1 is newer than the cached config, so the rollback check lets this block
            // through.
            put("version_policy", JSONObject().put("blocked_versions", JSONArray(listOf("1.4.23"))))
        }, 0L))
        assertTrue(app.waitFor { TeaVpnService.vpnState.value == VpnState.DISCONNECTED && "Требуется обновление TeaVPN" in app.texts() })
        // The tile's version gate must answer false (blocked) as well, not only the main UI.
        assertEquals(false, TileVersionGate.cachedOrPrewarm(context))
        val viewModel = ViewModelProvider(app.activity)[MainViewModel::class.java]
        viewModel.toggleVpn()
        // A refused toggle is expected to surface exactly the config's forceUpdateMessage.
        assertEquals(repository.remoteConfig.value.forceUpdateMessage, viewModel.errorMessage.value)

        // Later tests find an allowed version and an undecided tile gate.
        assertTrue(repository.restoreSignedRemoteConfig(control.remoteConfig(signedAt + 2), 0L))
        assertTrue(app.waitFor { viewModel.isVersionAllowed.value })
        // The gate's private cache is cleared through reflection. Otherwise the false cached above
        // would carry into other tests in the same process.
        TileVersionGate::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(TileVersionGate, null)
    }
}
