/*
 * Runs a ping of the current nodes and a verified-load fetch concurrently in the caller's scope,
 * and returns both results as a pair.
 */
package best.itea.vpn.data

import best.itea.vpn.core.model.ServerNode
import best.itea.vpn.core.network.PingEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Pings every node and loads the verified server loads, in parallel. */
internal class PingAndLoad(
    private val currentNodes: List<ServerNode>,
    private val repository: SubscriptionRepository,
) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<List<ServerNode>, SubscriptionRepository.VerifiedLoads?> {
        val pingDeferred = scope.async { PingEngine.pingAll(currentNodes, repository.appContext) }
        // Both jobs start before either is awaited, so the ping and the load fetch overlap; the
        // load result may be null.
        val loadDeferred = scope.async { FetchNodeLoads(repository)() }
        val updatedNodes = pingDeferred.await()
        val verifiedLoads = loadDeferred.await()
        return updatedNodes to verifiedLoads
    }
}
