package best.itea.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Отображает Preferences в URL подписки; пустая строка, если URL не задан.
 */
internal class PreferencesSubscriptionUrlCollector(
    private val target: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset URL emits "", which collectors cannot tell apart from a saved blank URL.
        target.emit(value[PreferencesManager.KEY_SUBSCRIPTION_URL] ?: "")
    }
}
