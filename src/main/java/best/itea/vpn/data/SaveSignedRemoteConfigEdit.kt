/*
 * Saves a signed config envelope and its signing time unless the stored one is newer, and always
 * drops the legacy key.
 */
package best.itea.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveSignedRemoteConfigEdit(
    prefs: MutablePreferences,
    signedAt: Long,
    envelopeJson: String,
) {
    // Перезаписываем только не более старым конфигом
    val current = prefs[PreferencesManager.KEY_SIGNED_CONFIG_SIGNED_AT] ?: 0L
    // Ties replace the stored config: a stored time of 100 accepts 100 and rejects 99, and an
    // absent time counts as 0.
    if (signedAt >= current) {
        prefs[PreferencesManager.KEY_SIGNED_CONFIG_ENVELOPE] = envelopeJson
        prefs[PreferencesManager.KEY_SIGNED_CONFIG_SIGNED_AT] = signedAt
    }
    prefs.remove(PreferencesManager.KEY_LEGACY_REMOTE_CONFIG_JSON)
}
