/*
 * Enumerates the VPN connection states, including reconnecting and error.
 */
package best.itea.vpn.core.model

enum class VpnState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    ERROR
}
