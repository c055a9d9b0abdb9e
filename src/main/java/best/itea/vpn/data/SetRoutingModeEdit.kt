/*
 * Stores the routing mode as its enum constant name, so renaming a constant changes the stored
 * values.
 */
package best.itea.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

import best.itea.vpn.core.model.RoutingMode

internal fun setRoutingModeEdit(prefs: MutablePreferences, mode: RoutingMode) {
    prefs[PreferencesManager.KEY_ROUTING_MODE] = mode.name
}
