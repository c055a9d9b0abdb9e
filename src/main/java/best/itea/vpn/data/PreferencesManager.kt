/*
 * Stores the VPN client's settings, cached subscription profile, signed subscription record and
 * signed remote-config envelope in one Preferences DataStore. Reads are Flows that map each stored
 * snapshot to a typed value with a default. Writes are suspend functions that each run one
 * DataStore edit transaction. Profiles are kept as JSON text written by serializeProfile and read
 * back by deserializeProfile, so the two must agree on field names. The companion's
 * parseRemoteConfigObject layers a remote JSON config over a base RemoteClientConfig and clamps
 * every numeric value except config_version into a fixed range.
 */
package best.itea.vpn.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import best.itea.vpn.core.model.NodeType
import best.itea.vpn.core.model.RemoteClientConfig
import best.itea.vpn.core.model.RoutingMode
import best.itea.vpn.core.model.ServerNode
import best.itea.vpn.core.model.SubscriptionProfile
import best.itea.vpn.core.security.SignedSubscriptionRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * The extension delegate gives every Context the same DataStore, tied to one file name. All Flows
 * and edits below go through it, so they see each other's writes.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "tea_vpn_settings")

/**
 * The only state held here is the Context; every value lives in the DataStore, so several
 * instances share the same data.
 */
class PreferencesManager(private val context: Context) {

    // These key names are the on-disk identifiers. Renaming one leaves values stored under the old
    // name unreachable.
    companion object {
        internal val KEY_SUBSCRIPTION_URL = stringPreferencesKey("subscription_url")
        internal val KEY_SELECTED_NODE_ID = stringPreferencesKey("selected_node_id")
        internal val KEY_ROUTING_MODE = stringPreferencesKey("routing_mode")
        internal val KEY_DIRECT_RU_ROUTING = booleanPreferencesKey("direct_ru_routing")
        internal val KEY_AUTO_BS_FAILOVER = booleanPreferencesKey("auto_bs_failover")
        /**
         * The legacy and v2 profile keys coexist. cachedProfile reads v2 first and consults this
         * one only when v2 is missing or empty.
         */
        internal val KEY_LEGACY_CACHED_PROFILE_JSON = stringPreferencesKey("cached_profile_json")
        internal val KEY_CACHED_PROFILE_JSON = stringPreferencesKey("cached_profile_json_v2")
        /**
         * Holds the text produced by SignedSubscriptionRecord.toJson, which loadSignedSubscription
         * hands back to fromJson.
         */
        internal val KEY_SIGNED_SUBSCRIPTION = stringPreferencesKey("signed_subscription_record_v1")
        internal val KEY_LEGACY_REMOTE_CONFIG_JSON = stringPreferencesKey("remote_client_config_json")
        /**
         * The envelope and its signing time are kept under separate keys and read together by
         * loadCachedSignedConfig.
         */
        internal val KEY_SIGNED_CONFIG_ENVELOPE = stringPreferencesKey("remote_client_config_signed_envelope")
        internal val KEY_SIGNED_CONFIG_SIGNED_AT = longPreferencesKey("remote_client_config_signed_at")

        /**
         * Every field starts from base, so a key missing from the JSON keeps base's value, and
         * passing an earlier result as base merges a partial update over it. Strings use ifBlank,
         * so an empty string also keeps base's value, except the announcement strings, which
         * accept blank text as given. Lists with ifEmpty revert to base on an empty array, while
         * the others, such as blocked versions, the domain lists and emergency nodes, treat an
         * empty array as clearing. Numbers are clamped: watchdog_interval_sec 5 becomes 10 and 500
         * becomes 120, tun_mtu 9000 becomes 1500, and a refresh interval of 60 becomes 300.
         */
        fun parseRemoteConfigObject(root: JSONObject, base: RemoteClientConfig = RemoteClientConfig()): RemoteClientConfig {
            // Each section falls back to the root object when it is not nested
            val versionPolicy = root.optJSONObject("version_policy") ?: root
            // A flat config with every key at the top level therefore parses the same as a nested
            // one. A section key that holds a non-object value is also read as flat.
            val endpoints = root.optJSONObject("endpoints") ?: root
            val smartConnect = root.optJSONObject("smart_connect") ?: root
            val routing = root.optJSONObject("routing") ?: root
            val announcement = root.optJSONObject("announcement") ?: root
            return base.copy(
                configVersion = root.optInt("config_version", base.configVersion),
                latestVersion = versionPolicy.optString("latest_version", base.latestVersion).ifBlank { base.latestVersion },
                minSupportedVersion = versionPolicy.optString("min_supported_version", base.minSupportedVersion).ifBlank { base.minSupportedVersion },
                blockedVersions = optStringList(versionPolicy, "blocked_versions", base.blockedVersions),
                downloadUrl = versionPolicy.optString("download_url", base.downloadUrl).ifBlank { base.downloadUrl },
                downloadUrls = optStringList(versionPolicy, "download_urls", base.downloadUrls).filter { it.startsWith("https://", ignoreCase = true) },
                supportUrl = versionPolicy.optString("support_url", base.supportUrl).ifBlank { base.supportUrl },
                forceUpdateTitle = versionPolicy.optString("force_update_title", base.forceUpdateTitle).ifBlank { base.forceUpdateTitle },
                forceUpdateMessage = versionPolicy.optString("force_update_message", base.forceUpdateMessage).ifBlank { base.forceUpdateMessage },
                softUpdateMessage = versionPolicy.optString("soft_update_message", base.softUpdateMessage).ifBlank { base.softUpdateMessage },
                controlUrls = optStringList(endpoints, "control_urls", base.controlUrls).ifEmpty { base.controlUrls },
                clientConfigUrls = optStringList(endpoints, "client_config_urls", base.clientConfigUrls).ifEmpty { base.clientConfigUrls },
                nodeLoadsUrls = optStringList(endpoints, "node_loads_urls", base.nodeLoadsUrls).ifEmpty { base.nodeLoadsUrls },
                subscriptionRefreshIntervalSec = smartConnect.optLong("subscription_refresh_interval_sec", base.subscriptionRefreshIntervalSec).coerceAtLeast(300L),
                watchdogIntervalSec = smartConnect.optLong("watchdog_interval_sec", base.watchdogIntervalSec).coerceIn(10L, 120L),
                aiHoldDurationSec = smartConnect.optLong("ai_hold_duration_sec", base.aiHoldDurationSec).coerceIn(15L, 600L),
                youtubeHoldDurationSec = smartConnect.optLong("youtube_hold_duration_sec", base.youtubeHoldDurationSec).coerceIn(15L, 86400L),
                switchHysteresisScore = smartConnect.optInt("switch_hysteresis_score", base.switchHysteresisScore).coerceIn(50, 1000),
                youtubeRuPriorityBonus = smartConnect.optInt("youtube_ru_priority_bonus", base.youtubeRuPriorityBonus).coerceIn(0, 500),
                directFastestNodeBonus = smartConnect.optInt("direct_fastest_node_bonus", base.directFastestNodeBonus).coerceIn(0, 500),
                forceBsGlobally = smartConnect.optBoolean("force_bs_globally", base.forceBsGlobally),
                bsExitConfirmations = smartConnect.optInt("bs_exit_confirmations", base.bsExitConfirmations).coerceIn(1, 10),
                canaryRuHosts = optStringList(smartConnect, "canary_ru_hosts", base.canaryRuHosts).ifEmpty { base.canaryRuHosts },
                canaryForeignHosts = optStringList(smartConnect, "canary_foreign_hosts", base.canaryForeignHosts).ifEmpty { base.canaryForeignHosts },
                remoteDns = routing.optString("remote_dns", base.remoteDns).ifBlank { base.remoteDns },
                directDns = routing.optString("direct_dns", base.directDns).ifBlank { base.directDns },
                tunMtu = routing.optInt("tun_mtu", base.tunMtu).coerceIn(1280, 1500),
                testUrl = routing.optString("test_url", base.testUrl).ifBlank { base.testUrl },
                aiDomains = optStringList(routing, "ai_domains", base.aiDomains),
                youtubeDomains = optStringList(routing, "youtube_domains", base.youtubeDomains),
                contentDomains = optStringList(routing, "content_domains", base.contentDomains),
                extraDirectDomains = optStringList(routing, "extra_direct_domains", base.extraDirectDomains),
                excludedDirectDomains = optStringList(routing, "excluded_direct_domains", base.excludedDirectDomains),
                extraBlockedDomains = optStringList(routing, "extra_blocked_domains", base.extraBlockedDomains),
                announcementEnabled = announcement.optBoolean("enabled", base.announcementEnabled),
                announcementText = announcement.optString("text", base.announcementText),
                announcementActionLabel = announcement.optString("action_label", base.announcementActionLabel),
                announcementActionUrl = announcement.optString("action_url", base.announcementActionUrl),
                emergencyNodes = optStringList(root, "emergency_nodes", base.emergencyNodes)
            )
        }

        // Trimmed, non-empty strings of the array; the fallback only when the key is absent
        private fun optStringList(obj: JSONObject, key: String, fallback: List<String>): List<String> {
            // A key that is absent or holds a non-array value returns the fallback untouched, with
            // no trimming or filtering.
            val array = obj.optJSONArray(key) ?: return fallback
            val out = mutableListOf<String>()
            for (i in 0 until array.length()) {
                // Each element is read as text and trimmed, and empty results are skipped; ["  a
                // ", "", "b"] gives ["a", "b"].
                val value = array.optString(i, "").trim()
                if (value.isNotEmpty()) out.add(value)
            }
            return if (out.isNotEmpty() || obj.has(key)) out else fallback
        }
    }

    // Each Flow emits again whenever the DataStore is updated, mapping the new snapshot to one
    // value. A missing subscription URL reads as an empty string.
    val subscriptionUrl: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_SUBSCRIPTION_URL] ?: ""
    }

    // No selected node is represented by an empty string, not by null.
    val selectedNodeId: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_SELECTED_NODE_ID] ?: ""
    }

    // The stored text must equal an enum name exactly. An absent key, or a name no longer in
    // RoutingMode, yields AUTO_FAILOVER, so removing a constant silently resets users who had
    // chosen it.
    val routingMode: Flow<RoutingMode> = context.dataStore.data.map { prefs ->
        RoutingMode.entries.find { it.name == prefs[KEY_ROUTING_MODE] } ?: RoutingMode.AUTO_FAILOVER
    }

    // The defaults differ: direct RU routing is on until explicitly disabled, while autoBsFailover
    // below stays off until enabled.
    val directRuRouting: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_DIRECT_RU_ROUTING] ?: true
    }

    val autoBsFailover: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_AUTO_BS_FAILOVER] ?: false
    }

    // Prefers the current profile format and falls back to the legacy one
    val cachedProfile: Flow<SubscriptionProfile?> = context.dataStore.data.map { prefs ->
        val rawV2 = prefs[KEY_CACHED_PROFILE_JSON]
        // A non-empty v2 value is used even if it fails to parse. In that case the Flow emits null
        // rather than falling back to the legacy value.
        if (!rawV2.isNullOrEmpty()) {
            deserializeProfile(rawV2)
        } else {
            // With neither key present the Flow emits null. return@map leaves only this lambda,
            // not the Flow.
            val legacy = prefs[KEY_LEGACY_CACHED_PROFILE_JSON] ?: return@map null
            deserializeProfile(legacy)
        }
    }

    // The change runs inside a single DataStore edit transaction, so readers see either the whole
    // old state or the whole new one.
    suspend fun setSubscriptionUrl(url: String) {
        context.dataStore.edit { setSubscriptionUrlEdit(it, url) }
    }

    suspend fun setSelectedNodeId(nodeId: String?) {
        context.dataStore.edit { setSelectedNodeIdEdit(it, nodeId) }
    }

    // The enum name stored here is what routingMode looks up again, so constant names are part of
    // the stored format.
    suspend fun setRoutingMode(mode: RoutingMode) {
        context.dataStore.edit { it[KEY_ROUTING_MODE] = mode.name }
    }

    suspend fun setDirectRuRouting(enabled: Boolean) {
        context.dataStore.edit { it[KEY_DIRECT_RU_ROUTING] = enabled }
    }

    suspend fun setAutoBsFailover(enabled: Boolean) {
        context.dataStore.edit { it[KEY_AUTO_BS_FAILOVER] = enabled }
    }

    suspend fun loadSignedSubscription(): SignedSubscriptionRecord? {
        // Read inside one edit transaction, which also drops the legacy profile key.
        val raw = Ref.ObjectRef<String?>()
        context.dataStore.edit { loadSignedSubscriptionEdit(it, raw) }
        // raw.element stays null unless the edit lambda assigned it, so fromJson receives either
        // the text read inside the transaction or null.
        return SignedSubscriptionRecord.fromJson(raw.element)
    }

    // The record is serialized before the edit, so the transaction only stores a string, replacing
    // any earlier record.
    suspend fun saveSignedSubscription(record: SignedSubscriptionRecord) {
        val raw = record.toJson()
        context.dataStore.edit { it[KEY_SIGNED_SUBSCRIPTION] = raw }
    }

    // Only the v2 key is written. The legacy key is left as it is, but cachedProfile ignores it
    // once this value is non-empty.
    suspend fun saveCachedProfile(profile: SubscriptionProfile) {
        val raw = serializeProfile(profile)
        context.dataStore.edit { it[KEY_CACHED_PROFILE_JSON] = raw }
    }

    // Both holders are filled inside one edit transaction, so the envelope and its time come from
    // the same snapshot. signedAt stays 0 if the lambda doesn't assign it, because a LongRef
    // starts at 0.
    suspend fun loadCachedSignedConfig(): CachedSignedConfig {
        val envelope = Ref.ObjectRef<String?>()
        val signedAt = Ref.LongRef()
        context.dataStore.edit { loadCachedSignedConfigEdit(it, envelope, signedAt) }
        // envelope is null unless the transaction assigned it, so callers must handle a missing
        // cached config.
        return CachedSignedConfig(envelope.element, signedAt.element)
    }

    suspend fun saveSignedRemoteConfig(envelope: String, signedAt: Long) {
        // A blank envelope returns before any transaction opens, so it never replaces a stored
        // one.
        if (envelope.isBlank()) return
        // An older envelope than the stored one is not written.
        context.dataStore.edit { saveSignedRemoteConfigEdit(it, signedAt, envelope) }
    }

    // Pairs the raw envelope text with its signing time, as loadCachedSignedConfig reads them.
    data class CachedSignedConfig(
        val envelope: String?,
        val signedAt: Long
    )

    // The keys written here must match those read in deserializeProfile; a renamed key reads back
    // as that field's default.
    private fun serializeProfile(profile: SubscriptionProfile): String {
        val json = JSONObject().apply {
            put("url", profile.url)
            put("expireDateTimestamp", profile.expireDateTimestamp)
            put("trafficTotalBytes", profile.trafficTotalBytes)
            put("trafficUsedBytes", profile.trafficUsedBytes)
            put("lastUpdated", profile.lastUpdated)
            put("catalogHash", profile.catalogHash)
            val nodesArray = JSONArray()
            profile.nodes.forEach { node ->
                val nodeJson = JSONObject().apply {
                    put("id", node.id)
                    put("name", node.name)
                    put("countryCode", node.countryCode)
                    put("host", node.host)
                    put("port", node.port)
                    put("uuid", node.uuid)
                    put("publicKey", node.publicKey)
                    put("shortId", node.shortId)
                    put("sni", node.sni)
                    put("flow", node.flow)
                    // The node type is stored by enum name and parsed back with valueOf.
                    put("type", node.type.name)
                    // Nullable fields are left out when null, and deserializeProfile turns a
                    // missing key back into null through its has and isNull checks. serverIsRu and
                    // serverNoAds below work the same way.
                    node.pingMs?.let { put("pingMs", it) }
                    put("isAvailable", node.isAvailable)
                    put("security", node.security)
                    put("transportType", node.transportType)
                    put("path", node.path)
                    put("hostHeader", node.hostHeader)
                    put("serviceName", node.serviceName)
                    put("fingerprint", node.fingerprint)
                    put("onlineUsers", node.onlineUsers)
                    put("serverHealthy", node.serverHealthy)
                    put("cpuLoad", node.cpuLoad)
                    put("serverRole", node.serverRole)
                    node.serverIsRu?.let { put("serverIsRu", it) }
                    node.serverNoAds?.let { put("serverNoAds", it) }
                    put("serverHidden", node.serverHidden)
                    put("alpn", node.alpn)
                    put("xhttpMode", node.xhttpMode)
                    put("xhttpExtra", node.xhttpExtra)
                }
                nodesArray.put(nodeJson)
            }
            put("nodes", nodesArray)
        }
        return json.toString()
    }

    // Any exception returns null, so malformed JSON loses the whole profile, not just part of it.
    // Fields absent from older stored JSON get defaults: port 443, countryCode "EU", transportType
    // "tcp", fingerprint "chrome", and true for isAvailable and serverHealthy.
    private fun deserializeProfile(raw: String): SubscriptionProfile? {
        return try {
            val json = JSONObject(raw)
            // A profile without a nodes array parses to an empty node list instead of failing.
            val nodesArray = json.optJSONArray("nodes") ?: JSONArray()
            val nodes = mutableListOf<ServerNode>()
            for (i in 0 until nodesArray.length()) {
                // Array entries that aren't objects are skipped, so one bad entry doesn't discard
                // the others.
                val nodeJson = nodesArray.optJSONObject(i) ?: continue
                val typeRaw = nodeJson.optString("type", NodeType.REGULAR.name)
                // An unknown or renamed type name falls back to REGULAR instead of failing the
                // profile.
                val type = runCatching { NodeType.valueOf(typeRaw) }.getOrDefault(NodeType.REGULAR)
                nodes.add(
                    ServerNode(
                        id = nodeJson.optString("id"),
                        name = nodeJson.optString("name"),
                        countryCode = nodeJson.optString("countryCode", "EU"),
                        host = nodeJson.optString("host"),
                        port = nodeJson.optInt("port", 443),
                        uuid = nodeJson.optString("uuid"),
                        publicKey = nodeJson.optString("publicKey"),
                        shortId = nodeJson.optString("shortId"),
                        sni = nodeJson.optString("sni"),
                        flow = nodeJson.optString("flow"),
                        type = type,
                        pingMs = if (nodeJson.has("pingMs") && !nodeJson.isNull("pingMs")) nodeJson.optInt("pingMs") else null,
                        isAvailable = nodeJson.optBoolean("isAvailable", true),
                        security = nodeJson.optString("security"),
                        transportType = nodeJson.optString("transportType", "tcp"),
                        path = nodeJson.optString("path"),
                        hostHeader = nodeJson.optString("hostHeader"),
                        serviceName = nodeJson.optString("serviceName"),
                        fingerprint = nodeJson.optString("fingerprint", "chrome"),
                        onlineUsers = nodeJson.optInt("onlineUsers", 0),
                        serverHealthy = nodeJson.optBoolean("serverHealthy", true),
                        cpuLoad = nodeJson.optDouble("cpuLoad", 0.0).toFloat(),
                        serverRole = nodeJson.optString("serverRole", ""),
                        serverIsRu = if (nodeJson.has("serverIsRu") && !nodeJson.isNull("serverIsRu")) nodeJson.optBoolean("serverIsRu") else null,
                        serverNoAds = if (nodeJson.has("serverNoAds") && !nodeJson.isNull("serverNoAds")) nodeJson.optBoolean("serverNoAds") else null,
                        serverHidden = nodeJson.optBoolean("serverHidden", false),
                        alpn = nodeJson.optString("alpn", ""),
                        xhttpMode = nodeJson.optString("xhttpMode", ""),
                        xhttpExtra = nodeJson.optString("xhttpExtra", "")
                    )
                )
            }
            // Numeric profile fields default to 0 when absent, so a stored 0 for expiry or traffic
            // can't be told apart from a missing value.
            SubscriptionProfile(
                url = json.optString("url"),
                expireDateTimestamp = json.optLong("expireDateTimestamp", 0L),
                trafficTotalBytes = json.optLong("trafficTotalBytes", 0L),
                trafficUsedBytes = json.optLong("trafficUsedBytes", 0L),
                nodes = nodes,
                lastUpdated = json.optLong("lastUpdated", 0L),
                catalogHash = json.optString("catalogHash", "")
            )
        } catch (_: Exception) {
            null
        }
    }
}
