/*
 * Fetches a subscription, a signed client config and signed node loads over HTTP, verifies each
 * through SignedControl, and publishes the results as read-only StateFlows. A subscription key is
 * taken from user input by extractSubscriptionKey and tried against candidate URLs built from the
 * effective control URLs; a body is kept only if its signature verifies. restoreSignedRemoteConfig
 * and restoreSignedProfile rebuild the same state from persisted data without network access.
 * Config and loads fetches probe many endpoints concurrently and keep the freshest signed answer,
 * which also sets activeControlHost, backupMirrorAlive and preferBackupMirror; preferBackupMirror
 * then reorders later control URLs. Two high-watermarks, acceptedSignedAt under configLock and
 * lastLoadsTs under loadsLock, refuse envelopes older than ones already accepted, and ping or
 * loads results reach the profile only through a compare-and-set on url and lastUpdated.
 */
package best.itea.vpn.data

import android.content.Context
import android.util.Log

import best.itea.vpn.core.config.ConfigBuilder
import best.itea.vpn.core.config.SubscriptionParser
import best.itea.vpn.core.diagnostics.TeaClientIdentity
import best.itea.vpn.core.model.NodeType
import best.itea.vpn.core.model.RemoteClientConfig
import best.itea.vpn.core.model.ServerNode
import best.itea.vpn.core.model.SubscriptionProfile
import best.itea.vpn.core.model.VpnState
import best.itea.vpn.core.network.NodeProbeHealth
import best.itea.vpn.core.security.LoadsPayload
import best.itea.vpn.core.security.NodeLoads
import best.itea.vpn.core.security.SignedConfigEndpoints
import best.itea.vpn.core.security.SignedControl
import best.itea.vpn.core.security.SignedLoads
import best.itea.vpn.core.security.SignedSubscriptionRecord
import best.itea.vpn.core.service.TeaVpnService

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * Loads the subscription, the signed client config and signed node loads from the control
 * hosts. Every payload is verified by [SignedControl] before it can influence anything;
 * the host allowlist is an additional check on user-supplied subscription URLs.
 */
class SubscriptionRepository(
    internal val appContext: Context? = null,
    internal val signedControl: SignedControl = SignedControl.DEFAULT,
) {

    /**
     * Holds the process-wide instance and the static helpers that turn user input into a
     * subscription key and check control hosts.
     */
    companion object {
        @Volatile
        private var instance: SubscriptionRepository? = null

        fun getInstance(context: Context): SubscriptionRepository {
            return instance ?: synchronized(this) {
                instance ?: SubscriptionRepository(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /**
         * effectiveControlUrls appends these after the remote config's control URLs and removes
         * duplicates, so they are tried even when the remote config lists none.
         */
        val MANDATORY_CONTROL_URLS = listOf(
            "https://sub.primary.example",
            "https://primary.example",
            "https://sub.mirror.example",
            "https://mirror.example",
        )

        /** Signed client-config endpoints. */
        val MANDATORY_CLIENT_CONFIG_URLS = SignedConfigEndpoints.MANDATORY_SIGNED_CONFIG_URLS

        /** Signed node-loads endpoints. */
        val MANDATORY_NODE_LOADS_URLS = listOf(
            "https://sub.primary.example/node-loads",
            "https://primary.example/node-loads",
            "https://sub.mirror.example/node-loads",
            "https://mirror.example/node-loads",
        )

        /**
         * A key must be 8 to 128 characters of letters, digits, underscore or hyphen; "abcd1234"
         * matches, "abc" does not.
         */
        private val SUB_KEY_REGEX = Regex("[A-Za-z0-9_-]{8,128}")
        /**
         * extractSubscriptionKey compares the lowercased input against these prefixes and returns
         * null on any match, so a pasted single-node link is never read as a subscription key.
         */
        private val FORBIDDEN_SCHEMES = listOf(
            "vless://", "vmess://", "trojan://", "ss://", "ssr://",
            "hysteria://", "hysteria2://", "hy2://", "tuic://", "wireguard://",
        )

        /**
         * Accepts the two built-in domains, any of their subdomains, and the host of each extra
         * control URL with its subdomains. The suffix test requires a leading dot, so
         * "api.mirror.example" passes while "xmirror.example" does not.
         */
        fun isAllowedTeaHost(host: String, extraControlUrls: List<String> = emptyList()): Boolean {
            val h = host.trim().lowercase(Locale.ROOT)
            if (h.isBlank()) return false
            if (h == "primary.example" || h.endsWith(".primary.example")) return true
            if (h == "mirror.example" || h.endsWith(".mirror.example")) return true
            for (candidate in extraControlUrls) {
                // A candidate that cannot be parsed, or that has no host, yields a blank string
                // and is skipped.
                val candHost = try {
                    URI(candidate).host?.lowercase(Locale.ROOT).orEmpty()
                } catch (_: Throwable) {
                    ""
                }
                if (candHost.isBlank()) continue
                if (h == candHost || h.endsWith(".$candHost")) return true
            }
            return false
        }

        /**
         * Tries four input shapes in order: forbidden schemes (null), app deep links, http or
         * https URLs, and finally slash-separated paths or a bare key. Each successful path ends
         * with a SUB_KEY_REGEX match, so any returned key satisfies that pattern.
         */
        fun extractSubscriptionKey(rawInput: String, extraControlUrls: List<String> = emptyList()): String? {
            val raw = rawInput.trim()
            if (raw.isBlank()) return null
            val lower = raw.lowercase(Locale.ROOT)
            FORBIDDEN_SCHEMES.firstOrNull { lower.startsWith(it) }?.let { return null }

            // Deep links take the sub, key or url query value, in that order, or else the raw
            // path, and feed it back into this function, so the value may itself be a URL, a path
            // or a bare key.
            if (lower.startsWith("teavpn://") || lower.startsWith("itea://")) {
                return try {
                    val parsed = URI(raw)
                    val params = parsed.rawQuery.orEmpty().split("&")
                        .mapNotNull { part ->
                            val idx = part.indexOf('=')
                            // Query parts with no '=' or an empty name are dropped, values are
                            // URL-decoded, and a repeated name keeps its last value after toMap.
                            if (idx <= 0) null
                            else part.substring(0, idx) to part.substring(idx + 1)
                                .let { URLDecoder.decode(it, "UTF-8") }
                        }
                        .toMap()
                    // For example a deep link with query sub=abcd1234 yields "abcd1234", which
                    // recurses into the bare-key branch and is returned. The candidate == raw
                    // check stops the recursion from looping on an unchanged string.
                    val candidate = params["sub"] ?: params["key"] ?: params["url"] ?: parsed.rawPath.orEmpty()
                    if (candidate.isBlank() || candidate == raw) null
                    else extractSubscriptionKey(candidate, extraControlUrls)
                } catch (_: Exception) {
                    null
                }
            }

            // Generic URLs must be http or https and pass the host allowlist; the last non-blank
            // path segment other than "sub" must then match the key pattern, so the path
            // /sub/abcd1234 gives "abcd1234".
            if (raw.contains("://")) {
                return try {
                    val parsed = URI(raw)
                    val scheme = parsed.scheme?.lowercase(Locale.ROOT).orEmpty()
                    // These returns exit the function directly rather than producing the value of
                    // the try expression.
                    if (scheme != "http" && scheme != "https") return null
                    if (!isAllowedTeaHost(parsed.host?.lowercase(Locale.ROOT).orEmpty(), extraControlUrls)) return null
                    val parts = parsed.rawPath.orEmpty().split("/").map { it.trim() }
                        .filter { it.isNotBlank() && !it.equals("sub", ignoreCase = true) }
                    val key = parts.lastOrNull() ?: return null
                    if (SUB_KEY_REGEX.matches(key)) key else null
                } catch (_: Exception) {
                    null
                }
            }

            // The query and fragment are cut off before a schemeless input is split or matched.
            val cleaned = raw.substringBefore("?").substringBefore("#").trim()
            // Schemeless paths: when there are several segments and the first contains a dot, it
            // is taken as a host and must pass the allowlist. Segments containing dots or equal to
            // "sub" are then dropped, so "a/sub/abcd1234" gives "abcd1234".
            if (cleaned.contains("/")) {
                val parts = cleaned.split("/").map { it.trim() }.filter { it.isNotBlank() }
                if (parts.isEmpty()) return null
                if (parts.size > 1 && parts[0].contains(".") &&
                    !isAllowedTeaHost(parts[0], extraControlUrls)
                ) return null
                val last = parts.filter { !it.equals("sub", ignoreCase = true) && !it.contains(".") }.lastOrNull()
                    ?: return null
                return if (SUB_KEY_REGEX.matches(last)) last else null
            }
            // The remaining input has no slash and is accepted only if it is itself a valid key.
            return if (SUB_KEY_REGEX.matches(cleaned)) cleaned else null
        }

        /**
         * Only trims the input; no key extraction or validation happens here.
         */
        fun sanitizeUiKeyInput(rawInput: String, extraControlUrls: List<String> = emptyList()): String {
            return rawInput.trim()
        }
    }

    /**
     * Sent on every request that goes through applyTeaHeaders and on the download HEAD probes.
     */
    private val userAgent: String = TeaClientIdentity.userAgent

    /**
     * An HTTP proxy on loopback at ConfigBuilder.LOCAL_MIXED_PORT. Clients that use it are tried
     * only while the VPN state is CONNECTED, except in executeWithVpnFallback when a caller passes
     * preferVpnTunnel.
     */
    private val localVpnProxy =
        Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", ConfigBuilder.LOCAL_MIXED_PORT))

    /**
     * Direct client used by executeWithVpnFallback for subscription downloads, with 8 second
     * connect and read timeouts.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** Routes requests through the local VPN HTTP proxy. */
    private val proxyHttpClient: OkHttpClient = OkHttpClient.Builder()
        .proxy(localVpnProxy)
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * The 2.5 second timeouts bound how long one dead endpoint can hold up a concurrent config or
     * loads probe.
     */
    private val fastLoadClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(2500, TimeUnit.MILLISECONDS)
        .readTimeout(2500, TimeUnit.MILLISECONDS)
        .followRedirects(true)
        .build()

    /** Short-timeout client routed through the local VPN proxy. */
    private val proxyLoadClient: OkHttpClient = OkHttpClient.Builder()
        .proxy(localVpnProxy)
        .connectTimeout(2500, TimeUnit.MILLISECONDS)
        .readTimeout(2500, TimeUnit.MILLISECONDS)
        .followRedirects(true)
        .build()

    /**
     * The mutable flows are written here and, being internal, can also be written elsewhere in the
     * module; the public properties are read-only views.
     */
    internal val _profile = MutableStateFlow(SubscriptionProfile())
    val profile: StateFlow<SubscriptionProfile> = _profile.asStateFlow()

    internal val _remoteConfig = MutableStateFlow(RemoteClientConfig())
    val remoteConfig: StateFlow<RemoteClientConfig> = _remoteConfig.asStateFlow()

    /**
     * The envelope and signed_at of a config accepted from the network; the empty defaults mean
     * nothing has been accepted with persist = true yet.
     */
    data class SignedConfigSnapshot(val envelope: String = "", val signedAt: Long = 0L)

    private val _signedConfigSnapshot = MutableStateFlow(SignedConfigSnapshot())
    val signedConfigSnapshot: StateFlow<SignedConfigSnapshot> = _signedConfigSnapshot.asStateFlow()

    /**
     * Makes the signed_at comparison, the watermark update and the config and snapshot writes in
     * acceptVerifiedConfig a single atomic step, and guards the download URL swap.
     */
    private val configLock = Any()

    /**
     * This class only ever sets this to true, in checkCatalogDrift.
     */
    internal val _needsCatalogSync = MutableStateFlow(false)
    val needsCatalogSync: StateFlow<Boolean> = _needsCatalogSync.asStateFlow()

    /**
     * Holds this default host until a config or loads fetch first succeeds.
     */
    internal val _activeControlHost = MutableStateFlow("sub.primary.example")
    /** Control host that last won a signed config or loads fetch. */
    val activeControlHost: StateFlow<String> = _activeControlHost.asStateFlow()

    private val _backupMirrorAlive = MutableStateFlow(false)
    /** True when the backup mirror answered the last config or loads fetch. */
    val backupMirrorAlive: StateFlow<Boolean> = _backupMirrorAlive.asStateFlow()

    @Volatile
    internal var cachedAnonClientId: String = ""

    /** Monotonic `ts` of the newest accepted loads envelope (replay guard). */
    @Volatile
    private var lastLoadsTs: Double = 0.0

    /**
     * The last verified subscription; updateRecordLoads replaces its loads field whenever newer
     * verified loads are merged.
     */
    internal val _signedSubscriptionRecord = MutableStateFlow<SignedSubscriptionRecord?>(null)
    val signedSubscriptionRecord: StateFlow<SignedSubscriptionRecord?> =
        _signedSubscriptionRecord.asStateFlow()

    /** signed_at of the newest accepted client config; older envelopes are rejected. */
    @Volatile
    private var acceptedSignedAt: Long = 0L

    /** True when only the backup mirror answered the last fetch; puts it first in control URL ordering. */
    @Volatile
    internal var preferBackupMirror: Boolean = false

    /**
     * Hex of the first 6 SHA-256 bytes, giving 12 characters. If hashing throws, the first 12
     * characters of the input are returned unhashed.
     */
    internal fun sha256Short(input: String): String = try {
        MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(StandardCharsets.UTF_8))
            .take(6)
            .joinToString("") { "%02x".format(it) }
    } catch (_: Exception) {
        input.take(12)
    }

    /**
     * Priority order: a hash of "sub:" plus the current subscription key, then the cached id, then
     * a random id persisted in SharedPreferences, then "anon". The subscription branch rewrites
     * the cache on every call, so switching subscriptions changes the key sent.
     */
    private fun resolveClientTelemetryKey(): String {
        val sub = extractSubscriptionKey(_profile.value.url, _remoteConfig.value.controlUrls)
        if (!sub.isNullOrBlank()) {
            cachedAnonClientId = sha256Short("sub:$sub")
            return cachedAnonClientId
        }
        if (cachedAnonClientId.isNotBlank()) return cachedAnonClientId
        val ctx = appContext
        if (ctx != null) {
            try {
                // The random id is created once, as a hash of a random UUID, and stored with
                // apply, which writes asynchronously. Later calls read the same id back.
                val prefs = ctx.getSharedPreferences("tea_telemetry_prefs", Context.MODE_PRIVATE)
                var id = prefs.getString("anon_id", null)
                if (id.isNullOrBlank()) {
                    id = sha256Short(UUID.randomUUID().toString())
                    prefs.edit().putString("anon_id", id).apply()
                }
                cachedAnonClientId = id
                return id
            } catch (_: Exception) {
            }
        }
        // Reached when there is no context or the preferences access threw.
        cachedAnonClientId = "anon"
        return cachedAnonClientId
    }

    /**
     * Resolves the client key on each call and records it via TeaClientIdentity.remember before
     * adding it. The BS-active and VPN-state headers reflect TeaVpnService values at the moment
     * the request is built.
     */
    internal fun Request.Builder.applyTeaHeaders(): Request.Builder {
        header("User-Agent", userAgent)
        val clientKey = resolveClientTelemetryKey()
        TeaClientIdentity.remember(clientKey)
        return header("X-Tea-Client-Key", clientKey)
            .header("X-Tea-Bs-Active", if (TeaVpnService.isBsActive.value) "1" else "0")
            .header("X-Tea-Vpn-State", TeaVpnService.vpnState.value.name)
            .header("X-Tea-Version", "1.4.23")
    }

    /**
     * Restore a signed config from persisted state: the accepted signed_at watermark is
     * raised to [persistedSignedAt], then the envelope is signature-verified again and
     * applied unless it is older than the watermark.
     */
    fun restoreSignedRemoteConfig(envelope: String?, persistedSignedAt: Long): Boolean {
        // The watermark is raised before verification, so even if this envelope is rejected, any
        // network config signed earlier than the persisted value is refused afterwards.
        synchronized(configLock) {
            acceptedSignedAt = maxOf(acceptedSignedAt, persistedSignedAt)
        }
        if (envelope.isNullOrBlank()) return false
        // Passes 0 as the minimum signed_at; the comparison with the watermark happens inside
        // acceptVerifiedConfig under configLock.
        val result = signedControl.verifyConfigEnvelope(envelope, 0L, false)
        // persist = false leaves signedConfigSnapshot untouched, since the envelope is already
        // stored.
        return when (result) {
            is SignedControl.ConfigResult.Accepted -> acceptVerifiedConfig(envelope, result, persist = false) != null
            is SignedControl.ConfigResult.Rejected -> {
                logDebug("cached config rejected: ${result.reason}")
                false
            }
        }
    }

    /**
     * Restore the subscription from a persisted signed record with no network access.
     * The signature is verified every time; cached loads are applied through the same
     * safety check. Overlays locally-known ping/available when the cached record matches
     * the active subscription url.
     */
    fun restoreSignedProfile(record: SignedSubscriptionRecord?, overlay: SubscriptionProfile?): Boolean {
        // A missing record, a bad signature or a body with no parsable nodes all leave the profile
        // unchanged and return false.
        if (record == null) return false
        if (!signedControl.verifySubscription(record.body, record.bodySig)) {
            logDebug("cached subscription signature invalid — dropping cache")
            return false
        }
        val parsed = SubscriptionParser.parseSubscription(String(record.body, StandardCharsets.UTF_8))
        if (parsed.isEmpty()) return false
        // Emergency nodes come from the current remote config, so restoring the signed config
        // first lets them be included here.
        val withEmergency = withEmergencyNodes(parsed.toMutableList())
        // Freshness is not checked for cached loads, but their ts still raises lastLoadsTs, so
        // older network loads are rejected later.
        val payload = record.loads?.let { sl ->
            val vr = signedControl.verifyNodeLoads(sl, checkFreshness = false)
            if (vr is SignedControl.LoadsResult.Accepted) {
                val p = NodeLoads.parse(vr.json)
                synchronized(loadsLock) { lastLoadsTs = maxOf(lastLoadsTs, vr.ts) }
                p
            } else null
        }
        // If the loads are missing, fail verification, or safeApply returns null, the nodes are
        // kept without loads.
        var merged = payload?.let { NodeLoads.safeApply(withEmergency, it) } ?: withEmergency
        // Carry over locally-known reachability for the nodes on the active subscription.
        val local = overlay?.takeIf { it.url == record.subKey }?.nodes?.associateBy { it.id }
        // The overlay is used only when its url equals the record's subKey, and it copies ping and
        // availability by node id; nodes with no matching id are left as they are.
        if (!local.isNullOrEmpty()) {
            merged = merged.map { n ->
                local[n.id]?.let { n.copy(pingMs = it.pingMs, isAvailable = it.isAvailable) } ?: n
            }
        }
        val userInfoMap = parseUserInfo(record.userInfo)
        // A savedAt of 0 or less falls back to now. Without an expire value, expiry is savedAt
        // plus 30 days, which is 2,592,000,000 ms.
        val savedAt = record.savedAt.takeIf { it > 0 } ?: System.currentTimeMillis()
        val expiryMs = userInfoMap.expireMs.takeIf { it > 0 }
            ?: savedAt + 30L * 24 * 3600 * 1000
        // catalogHash comes from the cached loads, so a later checkCatalogDrift can compare it
        // against the hash in fresh loads.
        _profile.value = SubscriptionProfile(
            url = record.subKey,
            expireDateTimestamp = expiryMs,
            trafficUsedBytes = userInfoMap.usedBytes,
            trafficTotalBytes = userInfoMap.totalBytes,
            nodes = normalizeNodes(merged),
            lastUpdated = savedAt,
            catalogHash = payload?.catalogHash.orEmpty(),
        )
        _signedSubscriptionRecord.value = record
        return true
    }

    /**
     * Any Throwable from Log.d is swallowed, so logging can never break the caller.
     */
    internal fun logDebug(message: String) {
        try { Log.d("TeaSignedControl", message) } catch (_: Throwable) {}
    }

    /**
     * Drops hidden nodes and auto-select entries matched by lowercased name. Nodes recognised as
     * BS, by the node itself or by SubscriptionParser, are retyped to NodeType.BS with an empty
     * sni; nodes already of that type keep their sni.
     */
    private fun normalizeNodes(nodes: List<ServerNode>): List<ServerNode> {
        return nodes
            .filter {
                val n = it.name.lowercase(Locale.ROOT)
                !it.serverHidden && "автовыбор" !in n && "smart connect" !in n
            }
            .map { node ->
                if ((node.isBs() || SubscriptionParser.isBsNode(node.name, node.host, node.sni)) &&
                    node.type != NodeType.BS
                ) {
                    node.copy(type = NodeType.BS, sni = "")
                } else {
                    node
                }
            }
    }

    /**
     * Mutates and returns the same list. Entries are deduplicated by host:port, so a subscription
     * node wins over an emergency node at the same address, and a duplicate among the emergency
     * nodes is added only once.
     */
    internal fun withEmergencyNodes(nodes: MutableList<ServerNode>): List<ServerNode> {
        val emergencyConfigs = _remoteConfig.value.emergencyNodes
        if (emergencyConfigs.isNotEmpty()) {
            val emergencyNodes = SubscriptionParser.parseSubscription(
                emergencyConfigs.joinToString("\n"),
            )
            val existing = nodes.map { "${it.host}:${it.port}" }.toMutableSet()
            for (emergency in emergencyNodes) {
                if (existing.add("${emergency.host}:${emergency.port}")) {
                    nodes.add(emergency)
                }
            }
        }
        return nodes
    }

    data class UserInfo(val expireMs: Long, val usedBytes: Long, val totalBytes: Long)

    /**
     * Parses "key=value" pairs separated by semicolons, ignoring case in keys; malformed parts and
     * unknown keys are skipped, and non-numeric values count as 0. For example "upload=10;
     * download=20; total=100; expire=5" gives UserInfo(5000, 30, 100), with expire converted from
     * seconds to milliseconds.
     */
    internal fun parseUserInfo(userInfo: String): UserInfo {
        var expireMs = 0L
        var download = 0L
        var upload = 0L
        var total = 0L
        if (userInfo.isNotEmpty()) {
            for (part in userInfo.split(";")) {
                val kv = part.trim().split("=")
                if (kv.size != 2) continue
                val key = kv[0].trim().lowercase(Locale.ROOT)
                val value = kv[1].trim().toLongOrNull() ?: 0L
                when (key) {
                    "total" -> total = value
                    "download" -> download = value
                    "upload" -> upload = value
                    "expire" -> expireMs = value * 1000L
                }
            }
        }
        /**
         * A negative download plus upload sum is clamped to 0.
         */
        return UserInfo(expireMs, (download + upload).coerceAtLeast(0L), total)
    }

    /**
     * Candidate subscription URLs for [subKey] on every control origin; `sub.` hosts try
     * the bare key path first, the others try `/sub/<key>` first.
     */
    internal fun buildCandidateSubscriptionUrls(subKey: String): List<String> {
        // For each http(s) base, two paths are produced: a "sub." host tries /<key> and then
        // /sub/<key>, and other hosts try them in the reverse order. Exact duplicate URLs are
        // skipped, and bases not starting with "http" are ignored.
        val urls = mutableListOf<String>()
        val keyPath = "/${subKey.trim()}"
        effectiveControlUrls().forEach { base ->
            val clean = base.trim()
            if (clean.startsWith("http")) {
                val isSubHost = clean.contains("://sub.", ignoreCase = true)
                val subPaths = if (isSubHost) listOf(keyPath, "/sub$keyPath") else listOf("/sub$keyPath", keyPath)
                subPaths.forEach { path ->
                    val url = "$clean$path"
                    if (url !in urls) urls.add(url)
                }
            }
        }
        return urls
    }

    /**
     * While the backup is preferred, sortedByDescending is a stable sort, so mirror URLs move to
     * the front and each group keeps its original relative order.
     */
    private fun effectiveControlUrls(): List<String> {
        val combined = (_remoteConfig.value.controlUrls + MANDATORY_CONTROL_URLS).distinct()
        return if (preferBackupMirror) combined.sortedByDescending {
            it.contains("mirror.example", ignoreCase = true)
        } else combined
    }

    /**
     * Combines the control URLs, remote plus mandatory, with the configured client-config URLs
     * through SignedConfigEndpoints.build.
     */
    private fun effectiveClientConfigUrls(): List<String> {
        val config = _remoteConfig.value
        return SignedConfigEndpoints.build(config.controlUrls + MANDATORY_CONTROL_URLS, config.clientConfigUrls)
    }

    /**
     * The remote config's URLs are tried before the mandatory ones, with duplicates removed.
     */
    private fun effectiveNodeLoadsUrls(): List<String> {
        return (_remoteConfig.value.nodeLoadsUrls + MANDATORY_NODE_LOADS_URLS).distinct()
    }

    data class ConfigProbeResult(
        val host: String,
        val envelope: String,
        val accepted: SignedControl.ConfigResult.Accepted,
    )

    /** Probe one signed-config URL with each client in turn. Null = nothing usable there. */
    internal fun probeSignedConfigUrl(
        baseUrl: String,
        clients: List<OkHttpClient>,
        minSignedAt: Long,
    ): ConfigProbeResult? {
        /**
         * URLs ending in .json are left as they are; any other URL gets the version and code
         * parameters, joined with '&' if a query is already present and with '?' otherwise.
         */
        val url = if (baseUrl.endsWith(".json")) baseUrl
        else baseUrl + (if (baseUrl.contains("?")) "&" else "?") + "version=1.4.23&code=179267639"
        val request = try {
            Request.Builder().url(url).applyTeaHeaders().build()
        } catch (_: Exception) {
            return null
        }
        /**
         * A non-2xx response or an exception moves on to the next client. A body that fails
         * signature verification ends the probe of this URL at once, without trying the other
         * clients.
         */
        for (client in clients) {
            try {
                // Only signed envelopes are trusted; older signed_at values are ignored later.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val text = response.body?.string().orEmpty()
                    when (val verified = signedControl.verifyConfigEnvelope(text, minSignedAt)) {
                        is SignedControl.ConfigResult.Accepted -> {
                            // The host is later matched against the mirror domain and shown as
                            // activeControlHost; if it cannot be parsed, the whole base URL is
                            // used.
                            val host = try { URI(baseUrl).host ?: baseUrl } catch (_: Throwable) { baseUrl }
                            return ConfigProbeResult(host, text, verified)
                        }
                        is SignedControl.ConfigResult.Rejected -> {
                            logDebug("config from $baseUrl rejected: ${verified.reason}")
                            return null
                        }
                    }
                }
            } catch (_: Exception) {
                continue
            }
        }
        return null
    }

    /** Fetches the signed client config from all endpoints and applies the freshest accepted one. */
    suspend fun fetchRemoteClientConfig(): RemoteClientConfig? = withContext(Dispatchers.IO) {
        // The watermark is read once, before probing, so each probe filters against the same
        // minimum; acceptVerifiedConfig repeats the check under the lock.
        val candidateUrls = effectiveClientConfigUrls()
        // Prefer the VPN tunnel first when connected.
        val clients = if (TeaVpnService.vpnState.value == VpnState.CONNECTED) {
            listOf(proxyLoadClient, fastLoadClient)
        } else {
            listOf(fastLoadClient)
        }
        val minSigned = acceptedSignedAt
        // Probe all endpoints concurrently.
        val results = coroutineScope {
            candidateUrls.map { url ->
                async(Dispatchers.IO) { probeSignedConfigUrl(url, clients, minSigned) }
            }.awaitAll()
        }
        val hits = results.filterNotNull()
        // Any answering host containing the mirror domain counts as backup, and every other host
        // counts as primary.
        val primaryAnswered = hits.any { !it.host.contains("mirror.example", ignoreCase = true) }
        val backupAnswered = hits.any { it.host.contains("mirror.example", ignoreCase = true) }
        _backupMirrorAlive.value = backupAnswered
        // Freshest signed config wins across everything that answered.
        val best = hits.maxByOrNull { it.accepted.signedAt } ?: return@withContext null
        // The backup is preferred only when it alone answered. For example, primary and mirror
        // both answering gives false, and only the mirror answering gives true.
        preferBackupMirror = !primaryAnswered && backupAnswered
        _activeControlHost.value = best.host
        val config = acceptVerifiedConfig(best.envelope, best.accepted, persist = true)
            ?: return@withContext null
        // Runs only after the config has been applied, and may switch downloadUrl to the first
        // reachable candidate.
        resolveReachableDownloadUrl(config, clients)
        // Returns the current flow value, so a download URL switched by the HEAD probe is
        // included.
        _remoteConfig.value
    }

    /**
     * Parsing happens outside the lock; the signed_at check and the state writes happen together
     * inside it. An equal signed_at is accepted, so re-applying the same envelope succeeds.
     */
    private fun acceptVerifiedConfig(
        envelope: String,
        accepted: SignedControl.ConfigResult.Accepted,
        persist: Boolean,
    ): RemoteClientConfig? {
        val fresh = try {
            PreferencesManager.parseRemoteConfigObject(JSONObject(accepted.payloadJson), RemoteClientConfig())
        } catch (e: Exception) {
            logDebug("signed payload parse failed: ${e.message}")
            return null
        }
        // The first download candidate becomes the default downloadUrl until
        // resolveReachableDownloadUrl finds a reachable one.
        val candidates = fresh.downloadCandidates()
        val withDefaultDownload = if (candidates.isNotEmpty()) {
            fresh.copy(downloadUrl = candidates.first(), downloadUrls = candidates)
        } else {
            fresh
        }
        synchronized(configLock) {
            if (accepted.signedAt < acceptedSignedAt) {
                logDebug("config signed_at ${accepted.signedAt} older than accepted $acceptedSignedAt")
                return null
            }
            acceptedSignedAt = accepted.signedAt
            _remoteConfig.value = withDefaultDownload
            if (persist) {
                _signedConfigSnapshot.value = SignedConfigSnapshot(envelope, accepted.signedAt)
            }
        }
        // These side effects run after the lock is released and only for a config that passed the
        // watermark check.
        ConfigBuilder.applyRemoteConfig(withDefaultDownload)
        TeaVpnService.updateDynamicDomains(withDefaultDownload.aiDomains, withDefaultDownload.youtubeDomains)
        return withDefaultDownload
    }

    /** HEAD-probes the download candidates and switches to the first reachable one. */
    private fun resolveReachableDownloadUrl(cfg: RemoteClientConfig, clients: List<OkHttpClient>) {
        // With one candidate or none there is nothing to choose. Otherwise each candidate is tried
        // with each client in turn, and a status from 200 to 399 counts as reachable.
        val candidates = cfg.downloadCandidates()
        if (candidates.size <= 1) return
        for (candidate in candidates) {
            for (client in clients) {
                val ok = try {
                    val request = Request.Builder()
                        .url(candidate)
                        .head()
                        .header("User-Agent", userAgent)
                        .build()
                    client.newCall(request).execute().use { r ->
                        r.code in 200..399
                    }
                } catch (_: Exception) {
                    // try next
                    false
                }
                if (ok) {
                    synchronized(configLock) {
                        val current = _remoteConfig.value
                        // The switch happens only if the stored config still has the same
                        // candidate list, so a newer config accepted meanwhile is not overwritten
                        // with an old URL.
                        if (current.downloadCandidates() == candidates &&
                            current.downloadUrl != candidate
                        ) {
                            _remoteConfig.value = current.copy(downloadUrl = candidate)
                        }
                    }
                    // Stops at the first reachable candidate, even when it is already the current
                    // downloadUrl.
                    return
                }
            }
        }
    }

    /** A signed loads envelope that passed verification, with its parsed payload and `ts`. */
    class VerifiedLoads(val payload: LoadsPayload, val ts: Double, val signed: SignedLoads)

    /** Verify + parse a signed loads envelope into a committable candidate (high-watermark guard). */
    internal fun verifyLoads(signed: SignedLoads?): VerifiedLoads? {
        /**
         * lastLoadsTs is read without the lock here; commitLoadsTs repeats the comparison
         * atomically before anything is applied.
         */
        if (signed == null) return null
        return when (val vr = signedControl.verifyNodeLoads(signed, lastTs = lastLoadsTs)) {
            is SignedControl.LoadsResult.Accepted -> {
                val payload = NodeLoads.parse(vr.json)
                // A payload that parses as empty is treated as unusable.
                if (payload.isEmpty) null else VerifiedLoads(payload, vr.ts, signed)
            }
            is SignedControl.LoadsResult.Rejected -> {
                logDebug("node loads rejected: ${vr.reason}")
                null
            }
        }
    }

    /** Atomically advance the high-watermark; false if the loads are older than it. */
    internal fun commitLoadsTs(loads: VerifiedLoads): Boolean = synchronized(loadsLock) {
        // An equal ts passes, so the same envelope can be committed again; only a strictly older
        // ts is refused.
        if (loads.ts < lastLoadsTs) false else { lastLoadsTs = loads.ts; true }
    }

    /** Keep the persisted signed record's loads in sync. */
    private fun updateRecordLoads(signed: SignedLoads) {
        // With no stored record there is nothing to keep in sync.
        val current = _signedSubscriptionRecord.value ?: return
        _signedSubscriptionRecord.value = current.copy(loads = signed)
    }

    /**
     * Serialises every update of lastLoadsTs, so two concurrent commits cannot both advance it
     * past each other.
     */
    private val loadsLock = Any()

    suspend fun loadSubscription(urlOrKey: String): Result<List<ServerNode>> =
        withContext(Dispatchers.IO) {
            val key = extractSubscriptionKey(urlOrKey, _remoteConfig.value.controlUrls)
                ?: return@withContext Result.failure(Exception("Invalid key"))
            try {
                // The tunnel preference is decided once, at the start, and used for every
                // candidate URL.
                val preferVpn = TeaVpnService.vpnState.value == VpnState.CONNECTED
                var body: ByteArray? = null
                var sig = ""
                var userInfo = ""
                for (url in buildCandidateSubscriptionUrls(key)) {
                    val request = try {
                        Request.Builder().url(url).applyTeaHeaders().build()
                    } catch (_: Exception) {
                        continue
                    }
                    try {
                        // Responses without a signature header, or with a signature that does not
                        // verify, are ignored and the next URL is tried.
                        executeWithVpnFallback(request, preferVpn).use { response ->
                            if (!response.isSuccessful) return@use
                            val bytes = response.body?.bytes() ?: return@use
                            val bodySig = response.header(TransportPolicy.HEADER_BODY_SIG).orEmpty()
                            // Only a body carrying a valid signature is accepted.
                            if (bodySig.isNotBlank() && signedControl.verifySubscription(bytes, bodySig)) {
                                body = bytes
                                sig = bodySig
                                userInfo = response.header(TransportPolicy.HEADER_SUBSCRIPTION_USERINFO).orEmpty()
                            }
                        }
                    } catch (_: Exception) {
                        continue
                    }
                    // Stops at the first URL that returned a verified body.
                    if (body != null) break
                }
                val signedBody = body
                    ?: return@withContext Result.failure(Exception("Subscription not found"))
                val text = String(signedBody, StandardCharsets.UTF_8)
                val parsedResult = SubscriptionParser.parseSubscription(text)
                if (parsedResult.isEmpty()) {
                    return@withContext Result.failure(Exception("Invalid subscription"))
                }
                val withEmergency = withEmergencyNodes(parsedResult.toMutableList())
                val now = System.currentTimeMillis()
                // The new record starts with no loads; applyVerifiedLoads fills them in through
                // updateRecordLoads.
                _signedSubscriptionRecord.value = SignedSubscriptionRecord(
                    subKey = key,
                    body = signedBody,
                    bodySig = sig,
                    userInfo = userInfo,
                    loads = null,
                    savedAt = now,
                )
                val userInfoMap = parseUserInfo(userInfo)
                val expiry = if (userInfoMap.expireMs > 0L) {
                    userInfoMap.expireMs
                } else {
                    // Without an expire value in the user info, expiry is now plus 30 days.
                    now + 30L * 24 * 3600 * 1000
                }
                val newProfile = SubscriptionProfile(
                    url = key,
                    expireDateTimestamp = expiry,
                    trafficUsedBytes = userInfoMap.usedBytes,
                    trafficTotalBytes = userInfoMap.totalBytes,
                    nodes = normalizeNodes(withEmergency),
                    lastUpdated = now,
                    catalogHash = "",
                )
                // A new lastUpdated makes any in-flight refreshPings or refreshNodeLoadsOnly
                // commit fail, because their snapshot no longer matches.
                _profile.value = newProfile
                Result.success(newProfile.nodes)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /** Commits verified loads and merges them into [nodes]; null when they are stale or unusable. */
    private fun applyVerifiedLoads(nodes: List<ServerNode>, loads: VerifiedLoads?): List<ServerNode>? {
        // The watermark is committed before safeApply, so it advances even when the merge is
        // rejected.
        if (loads == null || !commitLoadsTs(loads)) return null
        val merged = NodeLoads.safeApply(nodes, loads.payload)
        if (merged == null) {
            logDebug("loads would leave zero usable nodes — ignored")
            return null
        }
        // Drift is checked only for loads that were actually committed and merged.
        checkCatalogDrift(loads.payload, merged)
        updateRecordLoads(loads.signed)
        return merged
    }

    /**
     * Node loads are fetched while the nodes are pinged in parallel. While connected, no socket is
     * opened and every node is set available with a null ping; otherwise each node gets a TCP
     * connect time with a 2 second timeout, and a failed connect passes a null ping to
     * NodeProbeHealth.measured.
     */
    suspend fun refreshPings() {
        withContext(Dispatchers.IO) {
            val current = _profile.value
            val nodes = current.nodes
            if (nodes.isEmpty()) return@withContext
            val vpnConnected = TeaVpnService.vpnState.value == VpnState.CONNECTED
            val (pingedNodes, loads) = coroutineScope {
                val loadsJob = async(Dispatchers.IO) { fetchNodeLoadsPayload() }
                val pinged = nodes.map { node ->
                    async(Dispatchers.IO) {
                        var pingMs: Int? = null
                        if (!vpnConnected) {
                            try {
                                Socket().use { socket ->
                                    val start = System.currentTimeMillis()
                                    socket.soTimeout = 2000
                                    socket.connect(InetSocketAddress(node.host, node.port), 2000)
                                    pingMs = (System.currentTimeMillis() - start).toInt()
                                }
                            } catch (_: Exception) {
                            }
                        }
                        // While connected nothing is pinged and the node stays available.
                        if (vpnConnected) node.copy(pingMs = null, isAvailable = true)
                        else NodeProbeHealth.measured(node, pingMs)
                    }
                }.awaitAll()
                pinged to loadsJob.await()
            }
            // When the loads are missing, stale or unusable, the pinged nodes are kept as they
            // are.
            val merged = applyVerifiedLoads(pingedNodes, loads) ?: pingedNodes
            // Hidden nodes are removed before committing, and the result is discarded if the
            // profile changed during the refresh.
            commitNodesIfUnchanged(current, merged.filter { !it.serverHidden })
        }
    }

    /** Commit [nodes] without overwriting a concurrent profile refresh. CAS via StateFlow.update. */
    private fun commitNodesIfUnchanged(snapshot: SubscriptionProfile, nodes: List<ServerNode>): Boolean {
        // StateFlow.update may rerun its lambda when a concurrent write races it, so accepted is
        // set on every pass and reflects the pass that was finally stored.
        var accepted = false
        _profile.update { latest ->
            if (latest.url != snapshot.url || latest.lastUpdated != snapshot.lastUpdated) {
                accepted = false
                latest
            } else {
                accepted = true
                latest.copy(nodes = nodes)
            }
        }
        return accepted
    }

    /** Applies only freshly fetched signed node loads to the current nodes, without pinging. */
    suspend fun refreshNodeLoadsOnly(): Boolean = withContext(Dispatchers.IO) {
        val current = _profile.value
        val nodes = current.nodes
        if (nodes.isEmpty()) return@withContext false
        val fresh = fetchNodeLoadsPayload() ?: return@withContext false
        val merged = applyVerifiedLoads(nodes, fresh) ?: return@withContext false
        commitNodesIfUnchanged(current, merged.filter { !it.serverHidden })
    }

    /**
     * Flags a catalog sync when any merged node is hidden, when the loads' catalog hash is set but
     * does not equal a non-blank profile hash, or when the loads name an active host:port that no
     * visible node has. For example activeHosts ["h:1"] with the only visible node at h:2 is
     * drift.
     */
    private fun checkCatalogDrift(payload: LoadsPayload, mergedNodes: List<ServerNode>) {
        val current = _profile.value
        val hashOk = payload.catalogHash.isBlank() ||
            (current.catalogHash.isNotBlank() && payload.catalogHash == current.catalogHash)
        val emergencyInUse = mergedNodes.any { it.serverHidden }
        val stated = mergedNodes.filter { !it.serverHidden }.map { "${it.host}:${it.port}" }.toSet()
        val hostsDrift = payload.activeHosts.isNotEmpty() && payload.activeHosts.any { it !in stated }
        if (emergencyInUse || !hashOk || hostsDrift) {
            _needsCatalogSync.value = true
        }
    }

    /**
     * Tries the VPN tunnel first when [preferVpnTunnel]; otherwise goes direct and falls
     * back to the tunnel when the VPN is connected.
     */
    internal fun executeWithVpnFallback(request: Request, preferVpnTunnel: Boolean): Response {
        // With preferVpnTunnel, the order is proxy then direct, and an exception from the direct
        // call propagates. Without it, the order is direct, then proxy only if the VPN is
        // connected. A non-2xx response counts as a result and is returned without any retry.
        if (preferVpnTunnel) {
            try {
                return proxyHttpClient.newCall(request).execute()
            } catch (_: Exception) {
                // tunnel failed — fall through to direct
            }
        }
        return try {
            httpClient.newCall(request).execute()
        } catch (e: Exception) {
            if (!preferVpnTunnel && TeaVpnService.vpnState.value == VpnState.CONNECTED) {
                proxyHttpClient.newCall(request).execute()
            } else {
                throw e
            }
        }
    }

    /** Tries the URLs of one mirror group in order; returns the first verified loads with its host. */
    internal fun probeLoadsGroup(urls: List<String>, clients: List<OkHttpClient>): Pair<String, VerifiedLoads>? {
        // Tries the clients in order for each URL. Any response, even a failed or unverified one,
        // breaks to the next URL; only an exception makes the next client try the same URL.
        for (url in urls) {
            val request = try {
                Request.Builder().url(url).applyTeaHeaders().build()
            } catch (_: Exception) {
                continue
            }
            for (client in clients) {
                try {
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) return@use
                        val bodyBytes = response.body?.bytes() ?: return@use
                        val sig = response.header(SignedControl.NODE_LOADS_SIG_HEADER).orEmpty()
                        val verified = verifyLoads(SignedLoads(SignedLoads.Kind.BODY, bodyBytes, sig))
                        if (verified != null) {
                            val host = try { URI(url).host ?: url } catch (_: Throwable) { url }
                            return host to verified
                        }
                    }
                    break
                } catch (_: Exception) {
                }
            }
        }
        return null
    }

    /**
     * Probe both mirror groups concurrently (a dead primary must not stall the backup), take the
     * freshest verified envelope. A mirror that has nothing (404/timeout) is skipped silently.
     */
    internal suspend fun fetchNodeLoadsPayload(): VerifiedLoads? = coroutineScope {
        // URLs are split by whether they contain the mirror domain, and each group is probed in
        // its own coroutine.
        val urls = effectiveNodeLoadsUrls()
        val primary = urls.filterNot { it.contains("mirror.example", ignoreCase = true) }
        val backup = urls.filter { it.contains("mirror.example", ignoreCase = true) }
        val clients = if (TeaVpnService.vpnState.value == VpnState.CONNECTED) {
            listOf(proxyLoadClient, fastLoadClient)
        } else {
            listOf(fastLoadClient)
        }
        val primaryHit = async(Dispatchers.IO) { probeLoadsGroup(primary, clients) }
        val backupHit = async(Dispatchers.IO) { probeLoadsGroup(backup, clients) }
        val pFirst = primaryHit.await()
        val bFirst = backupHit.await()
        // Reflects only whether the backup group produced verified loads in this fetch.
        _backupMirrorAlive.value = bFirst != null
        // Freshest signed loads wins across groups, but replay is still rejected later.
        listOfNotNull(pFirst, bFirst)
            .maxByOrNull { it.second.ts }
            ?.let { (host, loaded) ->
                preferBackupMirror = pFirst == null && bFirst != null
                // The host is taken from whichever group had the larger ts; a replay is still
                // refused later, when commitLoadsTs compares that ts against the watermark.
                _activeControlHost.value = host
                loaded
            }
    }

}
