/*
 * Probes every URL for a signed config at the same time and returns one result per URL, in the
 * input order.
 */
package best.itea.vpn.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import okhttp3.OkHttpClient

suspend fun probeRemoteConfigs(
    scope: CoroutineScope,
    repository: SubscriptionRepository,
    allUrls: List<String>,
    clients: List<OkHttpClient>,
    floor: Long,
): List<SubscriptionRepository.ConfigProbeResult?> = allUrls.map { url ->
    scope.async {
        // A null result keeps its slot, so each entry stays aligned with its URL.
        repository.probeSignedConfigUrl(url, clients, floor)
    }
}.awaitAll()
