/*
 * Saves each emitted signed config snapshot's envelope and signing time to preferences.
 */
package best.itea.vpn.ui.viewmodel

import best.itea.vpn.data.SubscriptionRepository
import kotlinx.coroutines.flow.FlowCollector

/** Кэширует подписанный remote-config envelope. */
class SignedRemoteConfigCacheCollector(private val viewModel: MainViewModel) : FlowCollector<SubscriptionRepository.SignedConfigSnapshot> {
    override suspend fun emit(value: SubscriptionRepository.SignedConfigSnapshot) {
        // Empty or whitespace-only envelopes are skipped, so nothing is written for them.
        if (!value.envelope.isBlank()) {
            viewModel.preferences.saveSignedRemoteConfig(value.envelope, value.signedAt)
        }
    }
}
