package best.itea.vpn

import android.content.Context
import best.itea.vpn.core.config.ConfigBuilder
import best.itea.vpn.core.failover.SmartFailoverEngine
import best.itea.vpn.core.failover.SmartSession
import best.itea.vpn.core.model.RemoteClientConfig
import best.itea.vpn.core.security.SignedControl
import best.itea.vpn.data.PreferencesManager
import best.itea.vpn.data.SubscriptionRepository
import com.google.crypto.tink.subtle.Ed25519Sign
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * The test's own control host: an Ed25519 key of its own (the app keeps PRODUCTION_KEYS; tests
 * reach the repository through its SignedControl constructor parameter) and a MockWebServer on
 * 127.0.0.1 that serves signed subscriptions and node loads.
 */
class TestControl : AutoCloseable {
    private val keys = Ed25519Sign.KeyPair.newKeyPair()
    val signedControl = SignedControl(mapOf(KEY_ID to keys.publicKey))
    val server = MockWebServer()

    /** Subscription bodies by key; a response can be replaced by [override] per path. */
    val subscriptions = mutableMapOf<String, String>()
    val override = mutableMapOf<String, MockResponse>()
    var userInfo = "upload=100; download=400; total=10000; expire=4102444800"
    /** Signed loads sent in the subscription's X-Tea-Node-Loads headers, if any. */
    var headerLoads: JSONObject? = null
    /** Signed loads served at /node-loads, if any. */
    var bodyLoads: JSONObject? = null

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty().substringBefore('?')
                override[path]?.let { return it }
                if (path == "/node-loads") {
                    val loads = bodyLoads?.toString() ?: return MockResponse().setResponseCode(404)
                    return MockResponse().setBody(loads).setHeader(SignedControl.NODE_LOADS_SIG_HEADER, sig(loads.toByteArray()))
                }
                val body = subscriptions[path.removePrefix("/sub/")] ?: return MockResponse().setResponseCode(404)
                return MockResponse().setBody(body)
                    .setHeader("X-Tea-Sub-Sig", sig(body.toByteArray()))
                    .setHeader("Subscription-Userinfo", userInfo)
                    .apply {
                        headerLoads?.let {
                            val b64 = Base64.getEncoder().encodeToString(it.toString().toByteArray())
                            setHeader(SignedControl.NODE_LOADS_HEADER, b64)
                            setHeader(SignedControl.NODE_LOADS_SIG_HEADER, sig(b64.toByteArray()))
                        }
                    }
            }
        }
        server.start()
    }

    fun sig(bytes: ByteArray): String =
        "$KEY_ID:" + Base64.getEncoder().encodeToString(Ed25519Sign(keys.privateKey).sign(bytes))

    /** A signed config envelope around [payload]. */
    fun envelope(payload: JSONObject): String {
        val raw = payload.toString().toByteArray()
        return JSONObject()
            .put("format", SignedControl.FORMAT)
            .put("key_id", KEY_ID)
            .put("payload", Base64.getEncoder().encodeToString(raw))
            .put("sig", Base64.getEncoder().encodeToString(Ed25519Sign(keys.privateKey).sign(raw)))
            .toString()
    }

    /**
     * A signed remote config whose control and node-loads URLs point at this server and whose
     * carrier canaries point at a closed port on this machine.
     */
    fun remoteConfig(signedAt: Long = nowSeconds(), extra: JSONObject.() -> Unit = {}): String = envelope(
        JSONObject()
            .put("signed_at", signedAt)
            .put("endpoints", JSONObject()
                .put("control_urls", JSONArray(listOf(server.url("/").toString().trimEnd('/'))))
                .put("node_loads_urls", JSONArray(listOf(server.url("/node-loads").toString()))))
            .put("smart_connect", JSONObject()
                .put("canary_ru_hosts", JSONArray(listOf("127.0.0.1:9")))
                .put("canary_foreign_hosts", JSONArray(listOf("127.0.0.1:9"))))
            .apply(extra)
    )

    /** Starts the app state afresh (or, not [fresh], as after a restart): a repository that trusts this key. */
    fun installApp(context: Context = RuntimeEnvironment.getApplication(), fresh: Boolean = true): SubscriptionRepository {
        if (fresh) resetAppState()
        val repository = SubscriptionRepository(context, signedControl)
        SubscriptionRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, repository)
        return repository
    }

    /** Stores this server's signed remote config, so the app's startup restore applies it. */
    fun storeRemoteConfig(context: Context = RuntimeEnvironment.getApplication(), signedAt: Long = nowSeconds()) = runBlocking {
        PreferencesManager(context).saveSignedRemoteConfig(remoteConfig(signedAt), signedAt)
    }

    override fun close() = server.shutdown()

    companion object {
        const val KEY_ID = "test-control"
        const val KEY = "TestKey_0123456789"
        const val UUID = "0b7c2f3e-1a2b-4c5d-8e9f-001122334455"
        /** A Reality public key: 32 bytes in URL-safe base64. */
        val PBK: String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { it.toByte() })

        fun nowSeconds() = System.currentTimeMillis() / 1000

        /** A VLESS link; 127.0.0.1 on a closed port, so a ping fails at once. */
        fun vless(name: String, host: String = "127.0.0.1", port: Int = 9, query: String = "type=tcp"): String =
            "vless://$UUID@$host:$port?security=reality&pbk=$PBK&sid=ab12&$query#" + URLEncoder.encode(name, "UTF-8")

        /** Loads JSON for [hosts] ("host:port" to its stat object). */
        fun loads(hosts: Map<String, JSONObject>, ts: Double = nowSeconds().toDouble()): JSONObject =
            JSONObject().put("ts", ts).put("hosts", JSONObject(hosts as Map<*, *>))

        /**
         * Settings, the repository singleton and the process-wide smart state live for the whole
         * test JVM; this clears them so each test starts as a fresh install.
         */
        fun resetAppState() {
            val delegate = Class.forName("best.itea.vpn.data.PreferencesManagerKt")
                .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
            SubscriptionRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            ConfigBuilder.applyRemoteConfig(RemoteClientConfig())
            SmartSession.primaryNodeId = null
            SmartSession.aiNodeId = null
            SmartSession.youtubeNodeId = null
            SmartSession.contentNodeId = null
            SmartSession.appliedConfigJson = null
            SmartSession.lastPersistedAtMs = 0L
            SmartFailoverEngine.setActiveSmartNode(null)
        }
    }
}
