/*
 * Reacts to an emitted BS flag by restoring the failover controller's BS state.
 */
package best.itea.vpn.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Восстановление флага активного BS-контура. */
class BsStateRestoreCollector(private val viewModel: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only true restores, and only when not already active; false changes nothing.
        if (value && !viewModel.failoverController.isBsActive.value) {
            viewModel.failoverController.restoreBsState(true)
        }
    }
}
