/*
 * Drives the connect path end to end under Robolectric: a subscription registered with TestControl
 * is loaded through the screen, then the VPN is started and stopped by the power button, the
 * notification action, the quick settings tile and a direct service call. Every check polls
 * process-wide state (TeaVpnService.vpnState, the status notification, LastAppliedConfigStore, the
 * tile) while the main looper runs, through the until, reaches, load and notifies helpers. The
 * @After step stops the VPN so the next test starts disconnected.
 */
package best.itea.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.ParcelFileDescriptor
import android.service.quicksettings.Tile
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import best.itea.vpn.TestControl.Companion.KEY
import best.itea.vpn.TestControl.Companion.vless
import best.itea.vpn.core.model.VpnState
import best.itea.vpn.core.service.LastAppliedConfigStore
import best.itea.vpn.core.service.TeaVpnService
import best.itea.vpn.core.service.VpnTileService
import best.itea.vpn.data.SubscriptionRepository
import best.itea.vpn.stubs.ShadowVpnServiceBuilder
import hev.htproxy.TProxyService
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = RuntimeEnvironment.getApplication()
    private val germany = vless("🇩🇪 Германия")

    private var last: AppDriver? = null

    /**
     * The default intent has no launcher category; the tile test passes the intent that
     * TileConnectActivity started instead.
     */
    private fun driver(intent: Intent = Intent(Intent.ACTION_MAIN)) = AppDriver(rule, intent).also { last = it }

    /** Leaves the VPN as every test finds it. */
    @After
    fun disconnect() {
        TeaVpnService.stopVpn(context)
        // The wait result is not asserted, so a test that never reached a tunnel still finishes.
        last?.reaches(VpnState.DISCONNECTED)
    }

    /** Waits with the main looper running, which the app's flows and the tile's collector need. */
    private fun AppDriver.until(done: () -> Boolean) = waitFor(20_000) { rule.waitForIdle(); done() }

    private fun AppDriver.reaches(state: VpnState) = until { TeaVpnService.vpnState.value == state }

    /**
     * Types the key, taps refresh and waits until the repository's profile carries that key as its
     * url; a failure prints the screen texts.
     */
    private fun AppDriver.load(key: String = KEY) {
        type(key)
        click("Обновить подписку")
        assertTrue(texts().toString(), until { SubscriptionRepository.getInstance(context).profile.value.url == key })
    }

    /** Class names of the activities started since the last call. */
    private fun opened() = generateSequence { shadowOf(context).nextStartedActivity }.map { it.component?.className }.toList()

    /**
     * Reads the posted status notification by the service's id through the Robolectric
     * notification manager shadow.
     */
    private fun notification(): Notification =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(TeaVpnService.NOTIFICATION_ID)

    /** Waits for the status notification: the service redraws it after it sets the state. */
    private fun AppDriver.notifies(title: String, actions: List<String>?) = until {
        // An actions value of null means the notification is expected to have no action buttons.
        notification().let { it.extras.getString(Notification.EXTRA_TITLE) == title && it.actions?.map { a -> a.title.toString() } == actions }
    }

    /**
     * Reads the service's private vpnInterface AtomicReference by reflection to get the tunnel
     * descriptor it holds.
     */
    private fun AppDriver.tun(): ParcelFileDescriptor? = TeaVpnService::class.java.getDeclaredField("vpnInterface")
        .apply { isAccessible = true }.get(service()).let { @Suppress("UNCHECKED_CAST") (it as AtomicReference<ParcelFileDescriptor?>).get() }

    @Test
    fun powerButtonConnectsWithConsentAndDisconnectsByButtonOrNotification() = TestControl().use { control ->
        control.installApp()
        control.storeRemoteConfig()
        control.subscriptions[KEY] = germany
        // A second key with the same content, loaded at the end to switch subscriptions.
        control.subscriptions["OtherKey_0123456789"] = germany
        val app = driver()
        app.load()

        // The first press asks for the system consent; once the user allows it, the tunnel comes up.
        app.click("Подключить VPN")
        // The first press starts the system consent activity for result; its intent is taken to
        // answer it.
        val consent = shadowOf(app.activity).nextStartedActivityForResult.intent
        // With a null prepare result the consent counts as granted, so later presses connect
        // without asking.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app.activity).receiveResult(consent, Activity.RESULT_OK, null)
        assertTrue(app.reaches(VpnState.CONNECTED))
        assertEquals(listOf("172.19.0.1/30"), ShadowVpnServiceBuilder.lastEstablished!!.addresses)
        assertTrue(TProxyService.TProxyIsRunning())
        // The descriptor is kept so that, after disconnecting, the test can check that it was
        // closed.
        val fd = app.tun()!!
        // The timer text appears only after real time passes, which until provides.
        assertTrue(app.texts().toString(), app.until { "00:00:01" in app.texts() })
        assertTrue(app.notifies("Tea VPN • 🇩🇪 Германия", listOf("Отключить")))
        // The applied config is kept for the tile.
        assertTrue(app.until { LastAppliedConfigStore.snapshotIfFresh(System.currentTimeMillis()) != null })

        app.click("Отключить VPN")
        assertTrue(app.reaches(VpnState.DISCONNECTED))
        assertFalse(TProxyService.TProxyIsRunning())
        // An invalid descriptor shows the service closed the tunnel interface.
        assertFalse(fd.fileDescriptor.valid())
        assertNull(TeaVpnService.activePrimaryEndpoint())
        // The disconnected notification carries no actions, hence null.
        assertTrue(app.notifies("Tea VPN • Отключен", null))

        // The notification's action disconnects as well.
        app.click("Подключить VPN")
        assertTrue(app.reaches(VpnState.CONNECTED))
        assertTrue(app.notifies("Tea VPN • 🇩🇪 Германия", listOf("Отключить")))
        // Fires the notification's only action directly through its PendingIntent.
        notification().actions.single().actionIntent.send()
        assertTrue(app.reaches(VpnState.DISCONNECTED))

        // Another subscription forgets the applied config.
        app.load("OtherKey_0123456789")
        // Loading the other key must leave no fresh snapshot.
        assertTrue(app.until { LastAppliedConfigStore.snapshotIfFresh(System.currentTimeMillis()) == null })
    }

    @Test
    fun failuresShowTheirOwnMessages() = TestControl().use { control ->
        control.installApp()
        control.storeRemoteConfig()
        // Port 70000 lies above 65535; after loading, the test expects the no-servers message.
        control.subscriptions[KEY] = vless("Port", port = 70000)
        val app = driver()

        // A config the core refuses (as a stale snapshot could hand it) ends in ERROR with the core's words.
        val socks = JSONObject().put("protocol", "socks").put("tag", "tun-in").put("listen", "127.0.0.1").put("port", 20809)
        // The service is started directly with a config that has one socks inbound and no
        // outbounds, bypassing the screen.
        TeaVpnService.startVpn(context, JSONObject().put("log", JSONObject()).put("inbounds", JSONArray().put(socks)).toString())
        assertTrue(app.reaches(VpnState.ERROR))
        assertTrue(app.texts().toString(), app.until { app.texts().any { it.startsWith("config has no inbounds or outbounds") } })
        assertFalse(TProxyService.TProxyIsRunning())

        app.click("Подключить VPN")
        // The consent request is answered with RESULT_CANCELED, as when the user declines.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(app.texts().toString(), "Системное разрешение VPN отклонено пользователем" in app.texts())

        // From here on consent stands, so the remaining failures come from the key and the
        // subscription.
        ShadowVpnService.setPrepareResult(null)
        app.click("Подключить VPN")
        // No key has been typed yet in this test, so the app refuses to connect.
        assertTrue(app.texts().toString(), "Введите ключ подписки перед подключением" in app.texts())
        app.load()
        app.click("Подключить VPN")
        assertTrue(app.texts().toString(), app.texts().any { it.startsWith("В подписке нет доступных серверов") })
        // A failed connect attempt leaves the service in ERROR.
        assertEquals(VpnState.ERROR, TeaVpnService.vpnState.value)
    }

    @Test
    fun tileFollowsServiceOpensAppOrStartsLastConfigAndVersionBlockStops() = TestControl().use { control ->
        ShadowVpnService.setPrepareResult(null)
        control.installApp()
        control.storeRemoteConfig()
        control.subscriptions[KEY] = germany
        // Closing the scenario leaves no running activity when the tile is first tapped.
        driver().apply { load() }.scenario.close()

        val tile = Robolectric.setupService(VpnTileService::class.java).apply { onStartListening() }
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("Выключен", tile.qsTile.subtitle)

        // Nothing applied yet: the tap opens the app, whose token makes it connect.
        opened()
        // With no applied config yet, the tap starts TileConnectActivity instead of the VPN.
        tile.onClick()
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(TileConnectActivity::class.java.name, opened.component?.className)
        // Creating TileConnectActivity makes it start the next activity, whose intent is then
        // launched through the driver.
        Robolectric.buildActivity(TileConnectActivity::class.java, opened).create()
        val withToken = shadowOf(context).nextStartedActivity
        val app = driver(withToken)
        assertTrue(app.reaches(VpnState.CONNECTED))
        // The tile follows the service state and shows the connected server's name as subtitle.
        assertTrue(app.until { tile.qsTile.state == Tile.STATE_ACTIVE && tile.qsTile.subtitle == "🇩🇪 Германия" })

        // Tapping an active tile disconnects.
        tile.onClick()
        assertTrue(app.reaches(VpnState.DISCONNECTED))
        assertTrue(app.until { tile.qsTile.state == Tile.STATE_INACTIVE })

        // The last applied config starts directly, without the app, once the VPN consent stands.
        ShadowVpnService.setPrepareResult(Intent())
        // A non-null prepare result means consent is needed, so the tap opens TileConnectActivity.
        tile.onClick()
        assertTrue(TileConnectActivity::class.java.name in opened())
        ShadowVpnService.setPrepareResult(null)
        tile.onClick()
        assertTrue(app.reaches(VpnState.CONNECTED))
        // This time the last applied config starts without opening any activity.
        assertFalse(TileConnectActivity::class.java.name in opened())

        // A blocked version stops the tunnel, forgets the config and sends the tile back to the app.
        val blocked = control.remoteConfig(TestControl.nowSeconds() + 1) {
            // The minimum version is above the app's own, which the crash log test shows as
            // 1.4.23.
            put("version_policy", JSONObject().put("min_supported_version", "9.0.0"))
        }
        // Restoring the signed config runs the version policy as if the config had just arrived.
        assertTrue(SubscriptionRepository.getInstance(context).restoreSignedRemoteConfig(blocked, 0L))
        assertTrue(app.reaches(VpnState.DISCONNECTED))
        assertTrue(app.texts().toString(), app.until { app.texts().any { it.startsWith("Ваша версия приложения устарела") } })
        assertNull(LastAppliedConfigStore.snapshotIfFresh(System.currentTimeMillis()))
        tile.onClick()
        // With the config forgotten, the tile falls back to opening the app.
        assertTrue(TileConnectActivity::class.java.name in opened())
    }
}
