package best.itea.vpn.core.model

import best.itea.vpn.core.config.SubscriptionParser
import kotlinx.serialization.Serializable

@Serializable
data class ServerNode(
    val id: String,
    val name: String,
    val countryCode: String,
    val host: String,
    val port: Int,
    val uuid: String,
    val publicKey: String = "",
    val shortId: String = "",
    val sni: String = "",
    val flow: String = "",
    val type: NodeType = NodeType.REGULAR,
    val pingMs: Int? = null,
    val isAvailable: Boolean = true,
    val security: String = "",
    val transportType: String = "tcp",
    val path: String = "",
    val hostHeader: String = "",
    val serviceName: String = "",
    val fingerprint: String = "chrome",
    val onlineUsers: Int = 0,
    val serverHealthy: Boolean = true,
    val cpuLoad: Float = 0f,
    val serverRole: String = "",
    val serverIsRu: Boolean? = null,
    val serverNoAds: Boolean? = null,
    val serverHidden: Boolean = false,
    /** ALPN value for the node. */
    val alpn: String = "",
    val xhttpMode: String = "",
    val xhttpExtra: String = "",
    /** Number of consecutive failed probes of this node. */
    val consecutiveProbeFailures: Int = 0,
) {
    /** Белый список: роль bs, тип BS или признаки BS-ноды в имени/хосте/SNI. */
    fun isBs(): Boolean =
        serverRole.equals("bs", true) ||
            type == NodeType.BS ||
            SubscriptionParser.isBsNode(name, host, sni)

    /**
     * Нода доступна и не скрыта; пинг неизвестен или меньше 2 с.
     * Строгий вариант — см. [isVerifiedAlive].
     */
    fun isAlive(): Boolean =
        isAvailable &&
            serverHealthy &&
            !serverHidden &&
            (pingMs == null || pingMs < 2000)

    /**
     * Как [isAlive], но пинг обязан быть измерен и быть меньше 2 с.
     */
    fun isVerifiedAlive(): Boolean =
        isAvailable &&
            serverHealthy &&
            !serverHidden &&
            pingMs != null &&
            pingMs < 2000

    /**
     * The order of checks matters: BS beats the explicit flag, the flag beats the role, and the
     * role beats the country and name heuristics.
     */
    fun isRuNode(): Boolean = when {
        isBs() -> false
        serverIsRu == true -> true
        serverIsRu == false -> false
        serverRole.isNotEmpty() -> serverRole == "ru"
        else -> countryCode == "RU" || host == "203.0.113.1" || host == "203.0.113.2" ||
            name.lowercase().let { it.contains("росси") || it.contains("🇷🇺") }
    }

    fun isNoAdsNode(): Boolean = when {
        isBs() -> false
        // RU nodes are excluded before serverNoAds is read, so a RU node flagged no-ads still
        // returns false.
        isRuNode() -> false
        serverNoAds == true -> true
        serverNoAds == false -> false
        serverRole.isNotEmpty() -> serverRole == "no_ads"
        else -> name.lowercase().let {
            it.contains("нет рекл") || it.contains("без рекл") || it.contains("no ads") || it.contains("noads")
        }
    }

    /** Load score from users, CPU load and ping; lower is better. */
    fun loadScore(): Int {
        // Unhealthy, hidden or unavailable nodes get a flat 1,000,000 that ignores users, CPU and
        // ping.
        if (!serverHealthy || serverHidden || !isAvailable) return 1_000_000
        val p = pingMs
        // An unknown or 2 s+ ping adds a 500,000 offset, so such nodes sort after measured ones
        // unless their user count is far lower.
        if (p == null || p >= 2000) return onlineUsers * 100 + 500_000
        val cpuBad = (cpuLoad * 120f).toInt()
        // The ping is clamped to 5..1500 ms, then scaled by 0.4, so 100 ms gives 40 and any slower
        // ping is capped at 600.
        val pingBad = p.coerceIn(5, 1500) * 4 / 10
        val crowd = onlineUsers * 100
        // Example: 3 users, cpuLoad 0.5 and 100 ms give 300 + 60 + 40 = 400.
        return crowd + cpuBad + pingBad
    }
}
