/*
 * Per-host load figures; only online and healthy have no defaults.
 */
package best.itea.vpn.core.security

data class HostLoadStat(
    val online: Int,
    val healthy: Boolean,
    val hidden: Boolean = false,
    val cpu: Float = 0f,
    val role: String = "",
    val isBs: Boolean? = null,
    val isRu: Boolean? = null,
    val noAds: Boolean? = null,
)
