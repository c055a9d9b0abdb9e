/*
 * Overwrites the signed subscription preference with the given raw JSON string, without any
 * checks.
 */
package best.itea.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveSignedSubscriptionEdit(prefs: MutablePreferences, signedJson: String) {
    prefs[PreferencesManager.KEY_SIGNED_SUBSCRIPTION] = signedJson
}
