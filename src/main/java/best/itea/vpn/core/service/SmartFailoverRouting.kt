/*
 * Reads the current routing mode from preferences once, suspending until the first value arrives.
 */
package best.itea.vpn.core.service

import android.content.Context
import best.itea.vpn.core.model.RoutingMode
import best.itea.vpn.data.PreferencesManager
import kotlinx.coroutines.flow.first

internal suspend fun routingModeOf(context: Context): RoutingMode =
    PreferencesManager(context).routingMode.first()
