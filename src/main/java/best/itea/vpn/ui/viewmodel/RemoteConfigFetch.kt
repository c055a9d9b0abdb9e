/*
 * Callable that triggers the repository's remote client config fetch and returns nothing.
 */
package best.itea.vpn.ui.viewmodel

/** Запрашивает remote client config. */
class RemoteConfigFetch(private val viewModel: MainViewModel) {
    suspend operator fun invoke() {
        viewModel.repository.fetchRemoteClientConfig()
    }
}
