package best.itea.vpn.ui.viewmodel

import best.itea.vpn.core.model.SubscriptionProfile
import kotlinx.coroutines.flow.first

/** Ждёт первый профиль из flow, в котором есть хотя бы один узел. */
class AwaitProfileWithNodes(private val viewModel: MainViewModel) {
    /**
     * This returns the matching profile itself; if the flow ends without one, first throws
     * NoSuchElementException.
     */
    suspend operator fun invoke(): SubscriptionProfile = viewModel.profile.first { profile ->
        ProfileHasNodes()(profile)
    }
}
