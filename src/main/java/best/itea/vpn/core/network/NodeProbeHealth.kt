/*
 * Folds one probe result into a copy of the node, and a successful ping clears the failure count
 * and marks it available.
 */
package best.itea.vpn.core.network

import best.itea.vpn.core.model.ServerNode
import kotlin.ranges.coerceAtMost

object NodeProbeHealth {
    const val FAILURE_THRESHOLD = 3

    fun measured(node: ServerNode, ping: Int?): ServerNode {
        // With 2 prior failures and no ping, the count becomes 3, stays capped, and availability
        // turns false.
        val failures = if (ping != null) 0 else (node.consecutiveProbeFailures + 1).coerceAtMost(FAILURE_THRESHOLD)
        val available = ping != null || (
            node.isAvailable &&
                node.serverHealthy &&
                failures < FAILURE_THRESHOLD
            )
        return node.copy(
            pingMs = ping ?: node.pingMs,
            isAvailable = available,
            consecutiveProbeFailures = failures,
        )
    }
}
