package best.itea.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.jvm.internal.Ref

/**
 * Удалить legacy-ключ, если остался от старой схемы. Возвращает
 * `(envelope, signedAt)` через out-параметры; signedAt равен 0, если не сохранён.
 */
internal fun loadCachedSignedConfigEdit(
    prefs: MutablePreferences,
    outEnvelope: Ref.ObjectRef<String?>,
    outSignedAt: Ref.LongRef,
) {
    // A missing timestamp reads as 0, the same default the save path compares against, so any
    // non-negative signedAt will overwrite it.
    if (prefs.contains(PreferencesManager.KEY_LEGACY_REMOTE_CONFIG_JSON)) {
        prefs.remove(PreferencesManager.KEY_LEGACY_REMOTE_CONFIG_JSON)
    }
    outEnvelope.element = prefs[PreferencesManager.KEY_SIGNED_CONFIG_ENVELOPE]
    outSignedAt.element = prefs[PreferencesManager.KEY_SIGNED_CONFIG_SIGNED_AT] ?: 0L
}
