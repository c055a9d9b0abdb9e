package best.itea.vpn.core.network

import android.net.Network
import best.itea.vpn.core.model.VpnState
import best.itea.vpn.core.service.TeaVpnService
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Determines whether the physical network is carrier-whitelisted (all external traffic blocked).
 *
 * Algorithm:
 *  1. At least one RU canary must complete a TLS handshake.
 *  2. No foreign canary may complete a TLS handshake.
 *  3. While the VPN is connected, the active route must additionally be unreachable.
 *
 * Canaries are probed by IP only (no DNS).
 */
internal class CarrierWhitelistCheck(
    private val ruSpecs: List<String>,
    private val foreignSpecs: List<String>,
    private val physicalNetwork: Network?,
) {
    /**
     * All probes start before any is awaited, so the check takes about one 2.5 s probe timeout,
     * not the sum of them all.
     */
    suspend fun check(): Boolean = coroutineScope {
        val ruHits = ruSpecs.map { spec ->
            async { PingEngine.probeCanarySpec(spec, physicalNetwork, 2_500) }
        }
        val foreignHits = foreignSpecs.map { spec ->
            async { PingEngine.probeCanarySpec(spec, physicalNetwork, 2_500) }
        }
        // An empty RU list makes this false, so the check fails. An empty foreign list counts as
        // blocked.
        val ruAccessible = ruHits.awaitAll().any { it }
        val foreignBlocked = foreignHits.awaitAll().all { !it }
        if (!ruAccessible || !foreignBlocked) return@coroutineScope false
        // The VPN state is read only after every canary has finished.
        if (TeaVpnService.vpnState.value != VpnState.CONNECTED) return@coroutineScope true
        // При подключённом VPN дополнительно проверяем реальный маршрут:
        // он должен быть недоступен (см. ActiveRouteProbe).
        !ActiveRouteProbe.isReachable()
    }
}
