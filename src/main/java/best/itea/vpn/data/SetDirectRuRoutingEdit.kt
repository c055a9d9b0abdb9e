/*
 * Stores the given enabled flag under the KEY_DIRECT_RU_ROUTING preference key.
 */
package best.itea.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setDirectRuRoutingEdit(prefs: MutablePreferences, enabled: Boolean) {
    prefs[PreferencesManager.KEY_DIRECT_RU_ROUTING] = enabled
}
