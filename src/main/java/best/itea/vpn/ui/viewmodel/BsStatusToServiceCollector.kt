package best.itea.vpn.ui.viewmodel

import best.itea.vpn.core.service.TeaVpnService
import kotlinx.coroutines.flow.FlowCollector

/** Передаёт сервису флаг BS (с учётом глобального форса) и объём использованного трафика. */
class BsStatusToServiceCollector(private val viewModel: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The remote forceBsGlobally flag overrides a false value, so the service gets true
        // whenever either is set.
        TeaVpnService.updateStatusFromApp(
            viewModel.getApplication(),
            value || viewModel.remoteConfig.value.forceBsGlobally,
            viewModel.profile.value.usedTrafficBytes
        )
    }
}
