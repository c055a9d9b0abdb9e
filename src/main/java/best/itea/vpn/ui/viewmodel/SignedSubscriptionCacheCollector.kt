package best.itea.vpn.ui.viewmodel

import best.itea.vpn.core.security.SignedSubscriptionRecord
import kotlinx.coroutines.flow.FlowCollector

/** Кэширует подписанную подписку. */
class SignedSubscriptionCacheCollector(private val viewModel: MainViewModel) : FlowCollector<SignedSubscriptionRecord?> {
    override suspend fun emit(value: SignedSubscriptionRecord?) {
        val record = value
        // A null record is ignored, so the previously saved subscription is not overwritten.
        if (record != null) {
            viewModel.preferences.saveSignedSubscription(record)
        }
    }
}
