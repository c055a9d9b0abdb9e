/*
 * Saves the subscription URL with surrounding whitespace trimmed, so " a " becomes "a".
 */
package best.itea.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setSubscriptionUrlEdit(prefs: MutablePreferences, url: String) {
    prefs[PreferencesManager.KEY_SUBSCRIPTION_URL] = url.trim()
}
