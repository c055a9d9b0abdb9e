/*
 * Stores the given enabled flag under the KEY_AUTO_BS_FAILOVER preference key.
 */
package best.itea.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAutoBsFailoverEdit(prefs: MutablePreferences, enabled: Boolean) {
    prefs[PreferencesManager.KEY_AUTO_BS_FAILOVER] = enabled
}
