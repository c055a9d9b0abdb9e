// Stand-in for the device's TUN: Robolectric has no shadow for VpnService.Builder (its addAddress
// throws NoSuchMethodError on the JVM and establish() cannot make a TUN). This shadow records what
// the app asks the builder for and establish() returns a real ParcelFileDescriptor (a plain file).
package best.itea.vpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    private val recorded = Tun()

    /** What one established TUN was built with. */
    data class Tun(
        var session: String? = null,
        var mtu: Int = 0,
        val addresses: MutableList<String> = mutableListOf(),
        val routes: MutableList<String> = mutableListOf(),
        val dnsServers: MutableList<String> = mutableListOf(),
        val disallowedApps: MutableList<String> = mutableListOf(),
    )

    @Implementation
    fun setSession(session: String): VpnService.Builder = realBuilder.also { recorded.session = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = realBuilder.also { recorded.mtu = mtu }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        realBuilder.also { recorded.addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        realBuilder.also { recorded.routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = realBuilder.also { recorded.dnsServers += address }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder =
        realBuilder.also { recorded.disallowedApps += packageName }

    @Implementation
    fun setMetered(isMetered: Boolean): VpnService.Builder = realBuilder

    @Implementation
    fun allowBypass(): VpnService.Builder = realBuilder

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val device = File.createTempFile("tun", ".dev")
        device.deleteOnExit()
        lastEstablished = recorded.copy()
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The settings of the last TUN that establish() returned. */
        @Volatile
        var lastEstablished: Tun? = null
    }
}
