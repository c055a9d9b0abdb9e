package best.itea.vpn.ui.viewmodel

import best.itea.vpn.core.model.RemoteClientConfig
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Параллельно обновляет пинги узлов и запускает канарную проверку по [cfg].
 * Дожидается обоих заданий; результат — итог канарной проверки.
 */
internal suspend fun MainViewModel.whitelistActive(
    cfg: RemoteClientConfig,
): Boolean = coroutineScope {
    val pings = async { repository.refreshPings() }
    val canary = async { CarrierWhitelistCanary(this@whitelistActive, cfg)() }
    // Both must finish; inside coroutineScope a failure in either cancels the other and is
    // rethrown here.
    pings.await()
    canary.await()
}
