/*
 * Holds a serializable subscription snapshot with expiry, traffic counters and nodes, plus
 * read-only traffic aliases and a derived whole-day count until expiry.
 */
package best.itea.vpn.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionProfile(
    val url: String = "",
    val expireDateTimestamp: Long = 0L,
    val trafficTotalBytes: Long = 0L,
    val trafficUsedBytes: Long = 0L,
    val nodes: List<ServerNode> = emptyList(),
    val lastUpdated: Long = 0L,
    val catalogHash: String = ""
) {
    val usedTrafficBytes: Long
        get() = trafficUsedBytes
    val totalTrafficBytes: Long
        get() = trafficTotalBytes
    val remainingDays: Int
        get() {
            // Without an expiry timestamp the profile reports 30 days
            if (expireDateTimestamp <= 0L) return 30
            val now = System.currentTimeMillis()
            val diff = expireDateTimestamp - now
            // Integer division floors to whole days, so 36 hours left gives 1; a past expiry gives
            // 0.
            return if (diff > 0) (diff / (1000 * 60 * 60 * 24)).toInt() else 0
        }
}
