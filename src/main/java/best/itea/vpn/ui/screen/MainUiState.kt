/*
 * Holds, as one immutable value, what the main screen shows: connection state and timer, network,
 * chosen server and ping, refresh and error flags, notices and the server list.
 */
package best.itea.vpn.ui.screen

import best.itea.vpn.core.model.NetworkType
import best.itea.vpn.core.model.VpnState

/**
 * Defaults describe a disconnected Wi-Fi session with smart connect on, a subscription present,
 * and ping, error, announcement and update left unset.
 */
data class MainUiState(
    val vpnState: VpnState = VpnState.DISCONNECTED,
    val connectedSeconds: Long = 0L,
    val networkType: NetworkType = NetworkType.WIFI,
    val isSmartConnect: Boolean = true,
    val isBsActive: Boolean = false,
    val hasSubscription: Boolean = true,
    val remainingDays: Int = 0,
    val serverFlag: String = "🌐",
    val serverTitle: String = "",
    val serverSubtitle: String = "",
    val pingMs: Int? = null,
    val isPinging: Boolean = false,
    val isRefreshing: Boolean = false,
    val errorText: String? = null,
    val announcementText: String? = null,
    val updateVersion: String? = null,
    val updateMessage: String = "",
    val servers: List<ServerListItem> = emptyList(),
    val serverUnreachable: Boolean = false,
)
