/*
 * Four connectivity states: three link kinds plus OFFLINE, declared in this order.
 */
package best.itea.vpn.core.model

enum class NetworkType {
    WIFI,
    CELLULAR,
    ETHERNET,
    OFFLINE,
}
