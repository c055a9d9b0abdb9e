/*
 * Pings the parsed nodes and obtains verified loads at the same time in the caller's scope, then
 * returns both results as a pair.
 */
package best.itea.vpn.data

import best.itea.vpn.core.model.ServerNode
import best.itea.vpn.core.network.PingEngine
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun pingNodesAndFetchLoads(
    scope: CoroutineScope,
    repository: SubscriptionRepository,
    parsedNodes: List<ServerNode>,
    headerVerified: SubscriptionRepository.VerifiedLoads?,
): Pair<List<ServerNode>, SubscriptionRepository.VerifiedLoads?> {
    val pingNodes = scope.async { PingEngine.pingAll(parsedNodes, repository.appContext) }
    // A non-null headerVerified is reused as is, which skips the network fetch of loads.
    val verifiedLoads = scope.async { headerVerified ?: repository.fetchNodeLoadsPayload() }
    // Both jobs were started before either await, so awaiting them in turn only collects results
    // that are already in flight.
    return pingNodes.await() to verifiedLoads.await()
}
