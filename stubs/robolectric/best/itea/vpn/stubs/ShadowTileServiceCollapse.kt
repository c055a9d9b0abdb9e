// Stand-in for the system UI that opens what a quick-settings tile asks for: Robolectric's
// ShadowTileService lacks startActivityAndCollapse(PendingIntent) (API 34), whose real body calls
// the absent system service, so the pending intent is sent here as the system would send it.
package best.itea.vpn.stubs

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class ShadowTileServiceCollapse : ShadowTileService() {
    @Implementation(minSdk = 34)
    fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}
