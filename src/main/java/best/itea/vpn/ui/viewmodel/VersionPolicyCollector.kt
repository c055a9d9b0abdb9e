/*
 * Passes every emitted remote client config, unfiltered, to the view model's version policy
 * evaluation.
 */
package best.itea.vpn.ui.viewmodel

import best.itea.vpn.core.model.RemoteClientConfig
import kotlinx.coroutines.flow.FlowCollector

class VersionPolicyCollector(private val viewModel: MainViewModel) : FlowCollector<RemoteClientConfig> {
    override suspend fun emit(value: RemoteClientConfig) {
        viewModel.evaluateVersionPolicy(value)
    }
}
