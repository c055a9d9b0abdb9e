package best.itea.vpn.ui.viewmodel

import best.itea.vpn.core.security.SignedSubscriptionRecord
import kotlinx.coroutines.flow.FlowCollector

/** Кэширует подписанную подписку. */
class SignedSubscriptionCacheCollector(private val viewModel: MainViewModel) : FlowCollector<SignedSubscriptionRecord?> {
    override suspend fun emit(value: SignedSubscriptionRecord?) {
        // A null value is ignored, so the previously saved subscription is not overwritten.
        if (value != null) {
            viewModel.preferences.saveSignedSubscription(value)
        }
    }
}
