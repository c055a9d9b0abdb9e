package best.itea.vpn.core.failover

/**
 * Holder for the mutable smart-mode state carried between evaluation passes:
 * node ids, their selection timestamps, the applied config and the time of
 * the last persist.
 */
internal object SmartSession {
    /**
     * Each field is volatile on its own. Writing an id and its timestamp is two separate writes,
     * and readers may see one without the other.
     */
    @Volatile var primaryNodeId: String? = null
    @Volatile var aiNodeId: String? = null
    @Volatile var aiNodeSelectedAtMs: Long = 0L
    @Volatile var contentNodeId: String? = null
    @Volatile var contentNodeSelectedAtMs: Long = 0L
    @Volatile var youtubeNodeId: String? = null
    @Volatile var youtubeNodeSelectedAtMs: Long = 0L
    @Volatile var appliedConfigJson: String? = null
    @Volatile var lastPersistedAtMs: Long = 0L
}
