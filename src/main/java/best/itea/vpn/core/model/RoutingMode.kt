/*
 * Three routing modes: AUTO_FAILOVER, ALWAYS_BS and MANUAL; ordinals follow declaration order.
 */
package best.itea.vpn.core.model

enum class RoutingMode {
    AUTO_FAILOVER,
    ALWAYS_BS,
    MANUAL,
}
