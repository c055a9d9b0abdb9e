/*
 * Copies each non-null emitted node into the view model's active YouTube node.
 */
package best.itea.vpn.ui.viewmodel

import best.itea.vpn.core.model.ServerNode
import kotlinx.coroutines.flow.FlowCollector

/** Обновляет активный YouTube-узел, если пришёл не null. */
class ActiveYoutubeNodeCollector(private val viewModel: MainViewModel) : FlowCollector<ServerNode?> {
    override suspend fun emit(value: ServerNode?) {
        // A null keeps the previously set node in place.
        if (value != null) viewModel._activeYoutubeNode.value = value
    }
}
