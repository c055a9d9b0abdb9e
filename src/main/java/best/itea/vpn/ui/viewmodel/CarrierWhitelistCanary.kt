/*
 * Callable that delegates the carrier whitelist check to PingEngine with the application context
 * and the given config.
 */
package best.itea.vpn.ui.viewmodel

import best.itea.vpn.core.model.RemoteClientConfig
import best.itea.vpn.core.network.PingEngine

/** Проверяет, активен ли whitelist оператора. */
class CarrierWhitelistCanary(private val viewModel: MainViewModel, private val cfg: RemoteClientConfig) {
    suspend operator fun invoke(): Boolean = PingEngine.isCarrierWhitelistActive(viewModel.getApplication(), cfg)
}
