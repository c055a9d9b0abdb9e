/*
 * Copies each non-null emitted node into the view model's active smart node.
 */
package best.itea.vpn.ui.viewmodel

import best.itea.vpn.core.model.ServerNode
import kotlinx.coroutines.flow.FlowCollector

/** Обновляет активный smart-узел, если пришёл не null. */
class ActiveSmartNodeCollector(private val viewModel: MainViewModel) : FlowCollector<ServerNode?> {
    override suspend fun emit(value: ServerNode?) {
        // A null keeps the previously set node in place.
        if (value != null) viewModel._activeSmartNode.value = value
    }
}
