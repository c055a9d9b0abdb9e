/*
 * Runs a post-connect sync on each transition into CONNECTED; the shared ref carries the previous
 * connected state across emissions.
 */
package best.itea.vpn.ui.viewmodel

import best.itea.vpn.core.model.RoutingMode
import best.itea.vpn.core.model.VpnState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Catalog sync после подтверждённого установления канала. */
class CatalogSyncOnConnectCollector(private val wasConnected: Ref.BooleanRef, private val viewModel: MainViewModel) : FlowCollector<VpnState> {
    override suspend fun emit(value: VpnState) {
        val connected = (value === VpnState.CONNECTED)
        // Non-connected and repeated CONNECTED emissions only record the state, so the sync runs
        // once per connection.
        if (!connected || wasConnected.element) {
            wasConnected.element = connected
        } else {
            // The state is rechecked after this pause, so a drop within 1.5 s skips the sync.
            delay(1500L)
            if (viewModel.vpnState.value === VpnState.CONNECTED) {
                viewModel.repository.fetchRemoteClientConfig()
                if (viewModel.routingMode.value === RoutingMode.AUTO_FAILOVER) {
                    // The cache and smart target update only if the load refresh returns true.
                    if (viewModel.repository.refreshNodeLoadsOnly()) {
                        viewModel.preferences.saveCachedProfile(viewModel.profile.value)
                        viewModel.recalculateSmartTarget()
                    }
                }
                // The catalog is synced in every mode, whether or not the loads refreshed.
                viewModel.syncCatalogIfNeeded()
                wasConnected.element = connected
            } else {
                wasConnected.element = connected
            }
        }
    }
}
