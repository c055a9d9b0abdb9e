/*
 * Copies each non-null emitted node into the view model's active AI node.
 */
package best.itea.vpn.ui.viewmodel

import best.itea.vpn.core.model.ServerNode
import kotlinx.coroutines.flow.FlowCollector

/** Обновляет активный AI-узел, если пришёл не null. */
class ActiveAiNodeCollector(private val viewModel: MainViewModel) : FlowCollector<ServerNode?> {
    override suspend fun emit(value: ServerNode?) {
        // A null keeps the previously set node in place.
        if (value != null) viewModel._activeAiNode.value = value
    }
}
