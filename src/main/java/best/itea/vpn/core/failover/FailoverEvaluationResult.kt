/*
 * Groups one failover evaluation's output; primaryNode may be null, other fields are required.
 */
package best.itea.vpn.core.failover

import best.itea.vpn.core.model.ServerNode

data class FailoverEvaluationResult(
    val primaryNode: ServerNode?,
    val bsActive: Boolean,
    val configJson: String,
    val nodeLabel: String,
    val configChanged: Boolean,
)
