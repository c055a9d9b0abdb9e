// Stand-in for the device's per-network DNS: Robolectric's ShadowNetwork has no getAllByName (the
// JVM lacks InetAddress.getAllByNameOnNet), so names resolve through the host's resolver here.
package best.itea.vpn.stubs

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowNetworkDns : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
