package best.itea.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.jvm.internal.Ref

/**
 * Удалить legacy-ключ; вернуть сохранённую подписанную подписку
 * (сырую строку) или null через out-параметр.
 */
internal fun loadSignedSubscriptionEdit(
    prefs: MutablePreferences,
    outRecordJson: Ref.ObjectRef<String?>,
) {
    // The legacy key is dropped here on load, because saveSignedSubscriptionEdit never removes it.
    if (prefs.contains(PreferencesManager.KEY_LEGACY_CACHED_PROFILE_JSON)) {
        prefs.remove(PreferencesManager.KEY_LEGACY_CACHED_PROFILE_JSON)
    }
    outRecordJson.element = prefs[PreferencesManager.KEY_SIGNED_SUBSCRIPTION]
}
