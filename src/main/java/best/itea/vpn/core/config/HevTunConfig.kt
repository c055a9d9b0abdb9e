package best.itea.vpn.core.config

import org.json.JSONObject

object HevTunConfig {
    const val ADDRESS = "172.19.0.1"
    const val DNS_ADDRESS = "172.19.0.2"
    const val PREFIX = 30

    /**
     * Генерирует YAML-конфигурацию для hev-socks5-tunnel.
     * [mtu] ограничивается диапазоном 1280..1500.
     */
    fun yaml(mtu: Int): String = """
        tunnel:
          mtu: ${mtu.coerceIn(1280, 1500)}
          ipv4: ${ADDRESS}
        socks5:
          address: 127.0.0.1
          port: ${ConfigBuilder.TUN_PROXY_PORT}
          udp: udp
          pipeline: true
        misc:
          tcp-read-write-timeout: 300000
          udp-read-write-timeout: 60000
          log-level: warn
    """.trimIndent() + "\n"

    /**
     * Валидирует JSON-конфиг Xray.
     * Инбаундов с протоколом "tun" или полем "type" быть не должно;
     * обязателен SOCKS-инбаунд "tun-in" на 127.0.0.1:20809.
     */
    fun acceptsCoreConfig(raw: String): Boolean = runCatching {
        // A parse error or a missing inbounds array throws inside runCatching, so the result is
        // false.
        val inbounds = JSONObject(raw).getJSONArray("inbounds")
        val collection = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }
        val hasUnsupportedTun = collection.any { it.optString("protocol") == "tun" || it.has("type") }
        if (hasUnsupportedTun) return false
        val hasSocks = collection.any {
            it.optString("protocol") == "socks" &&
                it.optString("tag") == "tun-in" &&
                it.optString("listen") == "127.0.0.1" &&
                it.optInt("port") == ConfigBuilder.TUN_PROXY_PORT
        }
        hasSocks
    }.getOrDefault(false)
}
