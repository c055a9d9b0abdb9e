/*
 * Four smart-traffic modes; BS_FAILOVER is last, so it has the highest ordinal.
 */
package best.itea.vpn.core.model

enum class SmartTrafficMode {
    GENERAL,
    YOUTUBE,
    AI,
    BS_FAILOVER,
}
