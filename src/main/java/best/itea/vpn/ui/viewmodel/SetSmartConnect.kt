/*
 * Switches between automatic failover and manual node routing, saving the choice and reconnecting
 * only if already connected.
 */
package best.itea.vpn.ui.viewmodel

import androidx.lifecycle.viewModelScope
import best.itea.vpn.core.model.RoutingMode
import best.itea.vpn.core.model.VpnState
import kotlinx.coroutines.launch

fun MainViewModel.setSmartConnect(enabled: Boolean) {
    viewModelScope.launch {
        if (enabled) {
            preferences.setRoutingMode(RoutingMode.AUTO_FAILOVER)
            recalculateSmartTarget()
            if (vpnState.value == VpnState.CONNECTED) connectVpn(RoutingMode.AUTO_FAILOVER, null)
            return@launch
        }
        // Falls back to the default pick when nothing is selected; the result can still be null.
        val manual =
            _selectedNode.value ?: pickDefaultManualNode(profile.value.nodes)
        _selectedNode.value = manual
        preferences.setSelectedNodeId(manual?.id)
        preferences.setRoutingMode(RoutingMode.MANUAL)
        // With no manual node, the current connection is left untouched.
        if (vpnState.value == VpnState.CONNECTED && manual != null) {
            connectVpn(RoutingMode.MANUAL, manual)
        }
    }
}
