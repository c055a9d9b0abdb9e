/*
 * Load stats per host key, plus the set of active hosts.
 */
package best.itea.vpn.core.security

data class LoadsPayload(
    val catalogHash: String = "",
    val activeHosts: Set<String> = emptySet(),
    val hosts: Map<String, HostLoadStat> = emptyMap(),
) {
    /**
     * Still empty when only catalogHash is set.
     */
    val isEmpty: Boolean
        get() = hosts.isEmpty() && activeHosts.isEmpty()
}
