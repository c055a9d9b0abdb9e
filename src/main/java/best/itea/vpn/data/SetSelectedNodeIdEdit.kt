/*
 * Stores the selected node id, or clears the stored id when given null.
 */
package best.itea.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setSelectedNodeIdEdit(prefs: MutablePreferences, nodeId: String?) {
    // Null removes the key entirely rather than storing an empty value.
    if (nodeId == null) {
        prefs.remove(PreferencesManager.KEY_SELECTED_NODE_ID)
    } else {
        prefs[PreferencesManager.KEY_SELECTED_NODE_ID] = nodeId
    }
}
