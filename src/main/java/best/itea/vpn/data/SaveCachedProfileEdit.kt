/*
 * Writes the given JSON string unchanged under the cached-profile preference key.
 */
package best.itea.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveCachedProfileEdit(prefs: MutablePreferences, json: String) {
    prefs[PreferencesManager.KEY_CACHED_PROFILE_JSON] = json
}
