package best.itea.vpn.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import best.itea.vpn.core.model.RemoteClientConfig
import best.itea.vpn.core.model.ServerNode
import best.itea.vpn.core.model.VpnState
import best.itea.vpn.core.service.TeaVpnService
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

object PingEngine {

    /**
     * Used as both the TCP connect timeout and the socket read timeout, so a single probe can take
     * up to about twice this value.
     */
    private const val DEFAULT_TIMEOUT_MS = 2_000

    /**
     * Находит сеть без активного VPN (мобильная, Wi-Fi или Ethernet) для привязки ping-сокетов.
     * Когда VPN поднят, ConnectivityManager.activeNetwork указывает на VPN — обходим его.
     */
    fun findPhysicalNetwork(context: Context?): Network? {
        if (context == null) return null
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return null

            val activeNet = cm.activeNetwork
            val activeCaps = if (activeNet != null) cm.getNetworkCapabilities(activeNet) else null
            // The active network is used only when it is not a VPN and runs over cellular, Wi-Fi
            // or Ethernet. Otherwise the first network in allNetworks that meets the same test is
            // used.
            if (activeNet != null && activeCaps != null &&
                activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                (activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            ) {
                activeNet
            } else {
                cm.allNetworks.firstOrNull { net ->
                    val caps = cm.getNetworkCapabilities(net) ?: return@firstOrNull false
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                        (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Сеть для проб: при подключённом VPN — null (сокеты идут по активной сети),
     * иначе физическая сеть.
     */
    private fun networkForProbe(context: Context?): Network? =
        if (TeaVpnService.vpnState.value == VpnState.CONNECTED) null
        else findPhysicalNetwork(context)

    /**
     * Измеряет задержку (время TCP+TLS-рукопожатия) до узла.
     *
     * [physicalNetwork] — сеть для привязки сокета (bypass VPN-маршрута).
     * null — используется активная сеть по умолчанию.
     *
     * Возвращает [Int.MAX_VALUE] если узел недоступен.
     */
    suspend fun pingNode(
        node: ServerNode,
        physicalNetwork: Network? = null,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS
    ): Int = withContext(Dispatchers.IO) {
        // When a network is given, DNS is resolved through it too, so name lookups also skip the
        // VPN route. A host that does not resolve counts as unreachable.
        val ip = resolveIpv4(node.host, physicalNetwork) ?: return@withContext Int.MAX_VALUE
        // The clock starts after DNS, so the result covers only TCP connect plus TLS handshake.
        // For example, 84_300_000 ns gives 84 ms.
        val start = System.nanoTime()
        if (probeTlsEndpoint(ip, node.port, node.host, physicalNetwork, timeoutMs)) {
            ((System.nanoTime() - start) / 1_000_000).toInt()
        } else {
            Int.MAX_VALUE
        }
    }

    /**
     * Пингует все узлы параллельно (не блокирует Main thread).
     * Возвращает новый список с обновлёнными latencyMs.
     *
     * [context] — используется для поиска физической сети при неактивном VPN.
     * При активном VPN сокеты идут по VPN-маршруту, значение latency — до туннеля.
     */
    suspend fun pingAll(
        nodes: List<ServerNode>,
        context: Context? = null
    ): List<ServerNode> = withContext(Dispatchers.IO) {
        // The network is chosen once and shared by every node in this batch.
        val network = networkForProbe(context)
        // All nodes are probed at the same time. awaitAll keeps the input order, so the result
        // lines up with nodes.
        nodes.map { node ->
            async { node.copy(pingMs = pingNode(node, network)) }
        }.awaitAll()
    }

    /**
     * Проверяет физическую сеть на whitelist операторского фаервола.
     *
     * Логика:
     *  1. Хотя бы один RU canary должен отвечать на TLS-рукопожатие.
     *  2. Ни один foreign canary не должен отвечать.
     *  3. При подключённом VPN дополнительно проверяется, что реальный маршрут
     *     (ActiveRouteProbe) недоступен.
     *
     * Canary задаются строкой "ip[:port[:sni]]" и пробуются по IP без DNS резолвинга.
     */
    suspend fun isCarrierWhitelistActive(
        context: Context,
        remoteConfig: RemoteClientConfig? = null
    ): Boolean = withContext(Dispatchers.IO) {
        val ruSpecs = remoteConfig?.canaryRuHosts.orEmpty()
        val foreignSpecs = remoteConfig?.canaryForeignHosts.orEmpty()
        CarrierWhitelistCheck(ruSpecs, foreignSpecs, networkForProbe(context)).check()
    }

    // ── private helpers ───────────────────────────────────────────────────────

    internal fun probeCanarySpec(spec: String, physicalNetwork: Network?, timeoutMs: Int): Boolean {
        val parts = spec.split(":")
        val ip = parts.getOrNull(0)?.trim().orEmpty()
        if (ip.isEmpty()) return false
        val port = parts.getOrNull(1)?.toIntOrNull() ?: 443
        val sni = parts.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() } ?: ip
        return probeTlsEndpoint(
            ip = ip,
            port = port,
            sni = sni,
            physicalNetwork = physicalNetwork,
            timeoutMs = timeoutMs
        )
    }

    private fun String?.ifNullOrBlank(defaultValue: () -> String): String =
        if (this.isNullOrBlank()) defaultValue() else this

    /**
     * TCP connect + TLS handshake on the exact IP, accepting any certificate.
     * We only care whether the carrier allows a TLS connection to this IP:port.
     */
    private fun probeTlsEndpoint(
        ip: String,
        port: Int,
        sni: String,
        physicalNetwork: Network?,
        timeoutMs: Int
    ): Boolean {
        return try {
            Socket().use { socket ->
                socket.tcpNoDelay = true
                // The read timeout is set before connecting so the TLS handshake cannot block
                // forever. The connect call has its own timeout.
                socket.soTimeout = timeoutMs
                // The socket must be bound before connect, or it would follow the default,
                // possibly VPN, route.
                physicalNetwork?.bindSocket(socket)

                socket.connect(InetSocketAddress(ip, port), timeoutMs)

                // TLS is layered over the socket that is already connected, so it keeps the bound
                // network and the exact IP.
                val sslSocket = trustAllFactory.createSocket(socket, sni, port, true) as SSLSocket
                sslSocket.soTimeout = timeoutMs
                // If the SNI name is rejected, the handshake still goes ahead without an explicit
                // server name list.
                try {
                    val params = sslSocket.sslParameters
                    params.serverNames = listOf(SNIHostName(sni))
                    sslSocket.sslParameters = params
                } catch (_: Exception) {
                }
                // Only a completed handshake counts as reachable. Any exception, including a
                // timeout, gives false.
                sslSocket.startHandshake()
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Built once on first use and shared by all concurrent probes.
     */
    private val trustAllFactory: SSLSocketFactory by lazy {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = emptyArray()
        }
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(trustAll), SecureRandom())
        ctx.socketFactory
    }

    private fun resolveIpv4(host: String, physicalNetwork: Network?): String? {
        return try {
            val addresses = if (physicalNetwork != null) physicalNetwork.getAllByName(host)
            else InetAddress.getAllByName(host)
            // IPv4 is preferred. If there is none, the first address of any family is used.
            addresses.firstOrNull { it is Inet4Address }?.hostAddress
                ?: addresses.firstOrNull()?.hostAddress
        } catch (_: Exception) { null }
    }
}
