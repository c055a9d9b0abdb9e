/*
 * Exercises subscription loading end to end against TestControl's mock control host. A signed body
 * is fetched through a typed key, a deep link, SubscriptionLoader or a full URL, and the
 * repository publishes its nodes, user info and a signed record that can later restore the list.
 * Each test builds its own TestControl and resets app state first, through installApp or
 * repository, so settings and singletons left by an earlier test do not leak in. Unsigned,
 * tampered or foreign-signed bodies must fail and leave the published profile unchanged.
 */
package best.itea.vpn

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.content.Intent
import android.net.Uri
import best.itea.vpn.TestControl.Companion.KEY
import best.itea.vpn.TestControl.Companion.loads
import best.itea.vpn.TestControl.Companion.vless
import best.itea.vpn.core.config.SubscriptionParser
import best.itea.vpn.core.model.NodeType
import best.itea.vpn.core.security.SignedControl
import best.itea.vpn.data.SubscriptionLoader
import best.itea.vpn.data.SubscriptionRepository
import best.itea.vpn.data.SubscriptionRepository.Companion.extractSubscriptionKey
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Three nodes on ports 9, 10 and 11. The third name carries the БС tag, so it counts as the
     * one БС node and the other two as regular ones.
     */
    private val body = listOf(vless("🇩🇪 Германия"), vless("🇳🇱 Нидерланды", port = 10), vless("БС Белый список", port = 11))
        .joinToString("\n")

    @Test
    fun typedKeyLoadsSignedListAndRestartRestoresIt() = TestControl().use { control ->
        control.installApp()
        // The stored remote config points the control URLs at the mock server, so the typed key is
        // fetched from this host.
        control.storeRemoteConfig()
        control.subscriptions[KEY] = body
        val app = AppDriver(rule)
        app.type(KEY)
        app.click("Обновить подписку")
        assertTrue(app.texts().toString(), app.waitFor { "Германия" in app.texts() })
        app.click("Германия")
        // Two regular nodes and one БС node, matching the three links in body.
        assertTrue(app.texts().toString(), "Обычные (2)" in app.texts() && "БС (1)" in app.texts())

        // A restart with the control host gone: the stored signed record brings the list back.
        control.server.shutdown()
        // Passing fresh = false skips resetAppState, so stored settings and the signed record
        // survive while a new repository singleton is installed.
        control.installApp(fresh = false)
        val restarted = AppDriver(rule)
        assertTrue(restarted.texts().toString(), restarted.waitFor { "Германия" in restarted.texts() })
    }

    @Test
    fun deepLinkLoadsTheSameWay() = TestControl().use { control ->
        control.installApp()
        control.storeRemoteConfig()
        control.subscriptions[KEY] = body
        val app = AppDriver(rule, Intent(Intent.ACTION_VIEW, Uri.parse("teavpn://connect?sub=$KEY")))
        assertTrue(app.texts().toString(), app.waitFor { "Германия" in app.texts() && KEY in app.texts() })

        // A link for another key reaches the open app: the field follows the key it stored.
        val other = "OtherKey_9876543210"
        control.subscriptions[other] = vless("🇫🇮 Финляндия", port = 12)
        // The key= form is accepted as well as sub=. The field must show the new key and no longer
        // show the old one.
        app.link("teavpn://connect?key=$other")
        assertTrue(app.texts().toString(), app.waitFor(30_000) { "Финляндия" in app.texts() && other in app.texts() && KEY !in app.texts() })
    }

    @Test
    fun signedBodyPublishesNodesUserInfoLoadsAndRecord() = TestControl().use { control ->
        val repository = repository(control)
        control.subscriptions[KEY] = body
        // Marks the port-10 node hidden, so the result below lacks Нидерланды: the body has 3
        // nodes and 2 are published.
        control.headerLoads = loads(mapOf("127.0.0.1:10" to JSONObject().put("online", 3).put("healthy", true).put("hidden", true)))
        val result = runBlocking { SubscriptionLoader(KEY, repository)() }

        assertEquals(listOf("🇩🇪 Германия", "БС Белый список"), result.getOrThrow().map { it.name })
        val profile = repository.profile.value
        assertEquals(KEY, profile.url)
        // userInfo sends expire=4102444800 seconds; multiplied by 1000, that gives these
        // milliseconds.
        assertEquals(4102444800000L, profile.expireDateTimestamp)
        // Upload 100 plus download 400 from userInfo.
        assertEquals(500L, profile.trafficUsedBytes)
        assertEquals(10000L, profile.trafficTotalBytes)
        assertEquals(NodeType.BS, profile.nodes.last().type)
        val record = repository.signedSubscriptionRecord.value!!
        assertEquals(KEY, record.subKey)
        assertTrue(record.loads != null)

        // The record restores the same list in a new repository; a tampered one is dropped.
        val restored = SubscriptionRepository(RuntimeEnvironment.getApplication(), control.signedControl)
        assertTrue(restored.restoreSignedProfile(record, null))
        assertEquals(profile.nodes.map { it.id }, restored.profile.value.nodes.map { it.id })
        // The body is longer but the signature is unchanged, so verification must fail and the
        // restore must return false.
        val tampered = record.copy(body = (body + "\n" + vless("Extra", port = 12)).toByteArray())
        assertFalse(SubscriptionRepository(RuntimeEnvironment.getApplication(), control.signedControl).restoreSignedProfile(tampered, null))
    }

    @Test
    fun unsignedOrForeignSignedBodyFailsClosed() = TestControl().use { control ->
        val repository = repository(control)
        // The body is served with no signature header at all.
        control.override["/sub/$KEY"] = MockResponse().setBody(body)
        val unsigned = runBlocking { SubscriptionLoader(KEY, repository)() }
        assertTrue(unsigned.exceptionOrNull()?.message.orEmpty().startsWith("Не удалось проверить подлинность подписки"))
        assertTrue(repository.profile.value.nodes.isEmpty())

        control.override.clear()
        control.subscriptions[KEY] = body
        runBlocking { SubscriptionLoader(KEY, repository)() }.getOrThrow()
        val loaded = repository.profile.value
        // Signed with another TestControl's fresh key pair under the same key id, so the signature
        // cannot verify against this control's key.
        val foreign = TestControl().use { it.sig(body.toByteArray()) }
        control.override["/sub/$KEY"] = MockResponse().setBody(body + "\n" + vless("Extra", port = 12)).setHeader("X-Tea-Sub-Sig", foreign)
        assertTrue(runBlocking { SubscriptionLoader(KEY, repository)() }.isFailure)
        // A failed load keeps the profile from the last good load.
        assertEquals(loaded, repository.profile.value)
    }

    @Test
    fun keysFromLinksAreAcceptedAndForeignOnesRefused() {
        assertEquals(KEY, extractSubscriptionKey(" $KEY "))
        // The same /sub/ path on evil.example is refused below, so the host decides acceptance,
        // not the path.
        assertEquals(KEY, extractSubscriptionKey("https://sub.primary.example/sub/$KEY"))
        assertEquals(KEY, extractSubscriptionKey("teavpn://connect?key=$KEY"))
        // This host is accepted here because it is passed in the list of allowed hosts.
        assertEquals(KEY, extractSubscriptionKey("https://control.test/$KEY", listOf("https://control.test")))
        assertNull(extractSubscriptionKey(vless("node")))
        assertNull(extractSubscriptionKey("https://evil.example/sub/$KEY"))
        assertNull(extractSubscriptionKey("   "))
    }

    @Test
    fun linkOnAConfiguredControlHostLoads() = TestControl().use { control ->
        val repository = repository(control)
        control.override["/sub/$KEY"] = MockResponse().setBody(body).setHeader(SignedControl.BODY_SIG_HEADER, control.sig(body.toByteArray()))
        // A full URL on the mock server, which is the control URL in the remote config restored by
        // repository().
        val nodes = runBlocking { repository.loadSubscription(control.server.url("/sub/$KEY").toString()) }.getOrThrow()
        // headerLoads is unset here, so no node is hidden and all three come back.
        assertEquals(listOf("🇩🇪 Германия", "🇳🇱 Нидерланды", "БС Белый список"), nodes.map { it.name })
    }

    @Test
    fun nodeNamesGiveTheirCountry() {
        // parseVlessLink sets countryCode from the name fragment, whether that is an English
        // country name or a leading code such as DE-2.
        fun country(name: String) = SubscriptionParser.parseVlessLink(vless(name))!!.countryCode
        assertEquals("SE", country("Sweden 1"))
        assertEquals("FI", country("Finland"))
        assertEquals("DE", country("DE-2"))
    }

    /**
     * Resets app state, then restores this control's signed remote config and asserts it was
     * accepted, so later failures come from the subscription step alone.
     */
    private fun repository(control: TestControl): SubscriptionRepository {
        TestControl.resetAppState()
        return SubscriptionRepository(RuntimeEnvironment.getApplication(), control.signedControl).also {
            assertTrue(it.restoreSignedRemoteConfig(control.remoteConfig(), 0L))
        }
    }
}
