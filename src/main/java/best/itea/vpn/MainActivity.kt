/*
 * Hosts the Compose UI and turns outside entry points into MainViewModel calls. The launching
 * intent's teavpn deep link and quick-tile connect token are handled on first creation, and
 * onNewIntent handles them for later intents. A tile request passes a token check, then the view
 * model's pending request flow and a claim step, and only then asks for system VPN consent.
 * Consent leads to toggleVpn or an error message. On Android 13 and later it also asks for
 * notification permission and refreshes the shade notification once that is granted.
 */
package best.itea.vpn

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import best.itea.vpn.core.service.TeaVpnService
import best.itea.vpn.core.service.TileConnectToken
import best.itea.vpn.ui.theme.TeaVpnTheme
import best.itea.vpn.ui.theme.BgLight
import best.itea.vpn.ui.viewmodel.MainViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private lateinit var viewModel: MainViewModel

    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Consent was granted, so it goes the same way as when VpnService.prepare needs no
            // dialog.
            viewModel.toggleVpn()
        } else {
            viewModel.setErrorMessage("Системное разрешение VPN отклонено пользователем")
        }
    }

    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            TeaVpnService.refreshShadeNotification(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        // A recreated activity gets the same intent back, so it is handled only on a fresh start
        // and a link or token is not applied twice.
        if (savedInstanceState == null) {
            handleDeepLink(intent)
            handleTileConnect(intent)
        }
        // Collection runs only while the activity is at least STARTED and restarts on each return
        // to that state.
        observeTileConnect()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val perm = Manifest.permission.POST_NOTIFICATIONS
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(perm)
            }
        }
        setContent {
            TeaVpnTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = BgLight
                ) {
                    AppNavigation(viewModel = viewModel) {
                        requestVpnPermission()
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
        handleTileConnect(intent)
    }

    private fun handleTileConnect(intent: Intent?) {
        if (intent == null || !intent.hasExtra("best.itea.vpn.extra.TILE_CONNECT_TOKEN")) return
        val token = intent.getStringExtra("best.itea.vpn.extra.TILE_CONNECT_TOKEN")
        // The extra is removed before the token is checked, so a redelivered intent cannot offer
        // the same token again.
        intent.removeExtra("best.itea.vpn.extra.TILE_CONNECT_TOKEN")
        if (!TileConnectToken.consume(token)) return
        viewModel.requestTileConnect()
    }

    private fun observeTileConnect() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.pendingTileConnect.collect { request ->
                    if (request == null) return@collect
                    // The request is checked as current, then prepared, then claimed. If the claim
                    // fails in between, no permission dialog opens, even when readyToConnect is
                    // true.
                    if (!viewModel.isTileConnectCurrent(request.id)) return@collect
                    val readyToConnect = viewModel.prepareConnectFromTile()
                    if (!viewModel.claimTileConnect(request.id)) return@collect
                    if (readyToConnect) {
                        requestVpnPermission()
                    }
                }
            }
        }
    }

    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "teavpn") return
        
        when (uri.host) {
            "connect" -> {
                val key = uri.getQueryParameter("key") ?: uri.getQueryParameter("sub") ?: uri.getQueryParameter("url")
                if (!key.isNullOrBlank()) {
                    viewModel.loadSubscription(key)
                }
            }
            "diagnostics", "check-bs" -> {
                viewModel.runBsDiagnostics()
            }
        }
    }

    private fun requestVpnPermission() {
        // Clearing any pending tile request first means the collector will not act on it again
        // while consent is in progress.
        viewModel.cancelTileConnect()
        // Returns null when the app already holds VPN consent. In that case the toggle happens
        // right away, with no dialog.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
        } else {
            viewModel.toggleVpn()
        }
    }
}
