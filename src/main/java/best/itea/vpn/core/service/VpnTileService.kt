/*
 * A quick-settings tile that turns the VPN on and off, driven by the state flows of TeaVpnService.
 * While the tile is visible, the instance combines the vpnState, currentActiveNodeName and
 * isBsActive flows and redraws the tile on each change. Outside code can ask for a redraw through
 * pushStateIfChanged, which wakes the tile only when the displayed state differs. A click is
 * ignored while a start is pending and stops the VPN if it is on. Otherwise, after an unlock if
 * the device is locked, it starts the VPN directly from the last applied config when permission,
 * freshness and the version gate allow, and opens TileConnectActivity when they don't.
 * onStartListening warms the config store and the version verdict so a later click can find them
 * cached.
 */
package best.itea.vpn.core.service

import android.app.PendingIntent
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import best.itea.vpn.R
import best.itea.vpn.TileConnectActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Плитка быстрых настроек: выключатель VPN.
 * Горит при [best.itea.vpn.core.model.VpnState.CONNECTED] / [best.itea.vpn.core.model.VpnState.CONNECTING] /
 * [best.itea.vpn.core.model.VpnState.RECONNECTING].
 */
class VpnTileService : TileService() {

    companion object {
        private const val TAG = "VpnTileService"
        private const val REQUEST_CONNECT_FROM_TILE = 2001

        fun componentName(context: Context) =
            ComponentName(context, VpnTileService::class.java)

        /**
         * Просит систему перерисовать плитку, но только при реальной смене отображаемого
         * [TileUiState]; повторы отсекаются по [lastPushed].
         */
        @Volatile private var lastPushed: TileUiState? = null
        /**
         * lastPushed lives in the companion and is shared by the whole process, so an unchanged
         * state is pushed only once. refreshTile never writes lastPushed, so a redraw through the
         * listener does not reset this check.
         */
        fun pushStateIfChanged(context: Context) {
            val vpn = best.itea.vpn.core.service.TeaVpnService.vpnState.value
            val node = best.itea.vpn.core.service.TeaVpnService.currentActiveNodeName.value
            val bs = best.itea.vpn.core.service.TeaVpnService.isBsActive.value
            val ui = VpnTileState.tileStateFor(vpn, node, bs)
            if (ui == lastPushed) return
            lastPushed = ui
            try {
                // requestListeningState asks the system to bind the tile and call
                // onStartListening, and the redraw happens there through refreshTile.
                TileService.requestListeningState(context, componentName(context))
            } catch (e: Exception) {
                // Плитка перерисуется при следующем [onStartListening].
            }
        }

        /** Просит систему добавить плитку и показывает результат в колбэке [onResult]. */
        fun requestAddTile(context: Context, onResult: (String) -> Unit) {
            // getSystemService can return null here, and that case reports the same failure text
            // as an exception does.
            val statusBar = context.getSystemService(StatusBarManager::class.java)
            if (statusBar == null) {
                onResult("Не удалось добавить кнопку")
                return
            }
            try {
                statusBar.requestAddTileService(
                    componentName(context),
                    "TeaVPN",
                    Icon.createWithResource(context, R.drawable.ic_tile_vpn),
                    context.mainExecutor
                ) { result ->
                    onResult(
                        when (result) {
                            // Each of the three known result codes gets its own message, and any
                            // other code falls through to the generic failure text.
                            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED -> "Кнопка добавлена в шторку"
                            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> "Уже добавлена"
                            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> "Отменено"
                            else -> "Не удалось добавить кнопку"
                        }
                    )
                }
            } catch (e: Exception) {
                onResult("Не удалось добавить кнопку")
            }
        }
    }

    /**
     * Main.immediate keeps refreshTile and qsTile access on the main thread. SupervisorJob stops
     * one failed collector from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var listeningJob: Job? = null

    override fun onTileAdded() {
        super.onTileAdded()
        refreshTile()
    }

    override fun onStartListening() {
        super.onStartListening()
        refreshTile()
        // Both warm-ups run off the main thread, so startableConfig can later read a snapshot and
        // a verdict without blocking the click. prewarm returns early once a verdict is cached.
        LastAppliedConfigStore.preloadAsync(this)
        TileVersionGate.prewarm(this)
        // Cancelling first stops repeated onStartListening calls from stacking several collectors.
        listeningJob?.cancel()
        listeningJob = scope.launch {
                    // combine emits once all three flows have a value and again on any change. The
                    // values are dropped because refreshTile reads the current .value itself.
                    combine(
                        best.itea.vpn.core.service.TeaVpnService.vpnState,
                        best.itea.vpn.core.service.TeaVpnService.currentActiveNodeName,
                        best.itea.vpn.core.service.TeaVpnService.isBsActive
                    ) { _, _, _ -> }.collect { refreshTile() }
        }
    }

    override fun onStopListening() {
        listeningJob?.cancel()
        listeningJob = null
        super.onStopListening()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onClick() {
        super.onClick()
        // A pending start makes the click a no-op, so repeated taps cannot start twice.
        if (best.itea.vpn.core.service.TeaVpnService.isStartRequestPending()) return
        if (VpnTileState.isOn(best.itea.vpn.core.service.TeaVpnService.vpnState.value)) {
            best.itea.vpn.core.service.TeaVpnService.stopVpn(this)
            return
        }
        if (isLocked()) {
            // The action runs only after the user unlocks, so connectOrOpenApp checks the state
            // again.
            unlockAndRun { connectOrOpenApp() }
        } else {
            connectOrOpenApp()
        }
    }

    /**
     * Пытается поднять VPN напрямую последним конфигом из [LastAppliedConfigStore], не открывая
     * приложение. Если это невозможно или запуск не удался, открывает приложение.
     */
    private fun connectOrOpenApp() {
        // These checks repeat because the unlock callback can run later, when a start may already
        // be pending or the VPN already on.
        if (TeaVpnService.isStartRequestPending()) return
        if (VpnTileState.isOn(TeaVpnService.vpnState.value)) return
        startableConfig()?.let { snapshot ->
            try {
                // If startVpn throws, control falls through to openAppToConnect. On success the
                // method returns without opening the app.
                TeaVpnService.startVpn(this, snapshot.configJson, snapshot.nodeLabel, snapshot.bsActive)
                refreshTile()
                return
            } catch (e: Exception) {
                Log.w(TAG, "Прямой запуск VPN из плитки не удался: ${e.javaClass.simpleName}")
            }
        }
        openAppToConnect()
    }

    /**
     * Возвращает применённый конфиг, только если разрешение VPN уже выдано, снимок свеж и
     * [TileVersionGate] разрешает эту версию. Пока вердикт не посчитан, возвращает null;
     * при запрете версии снимок удаляется.
     */
    private fun startableConfig(): LastAppliedConfig? {
        return try {
            // A non-null Intent from prepare means the user must still grant VPN consent, which
            // the tile cannot show, so the app is opened instead.
            if (VpnService.prepare(this) != null) return null
            val snapshot = LastAppliedConfigStore.snapshotIfFresh(System.currentTimeMillis())
                ?: return null
            // On the first click, before the verdict is computed, cachedOrPrewarm starts the
            // computation and returns null, so this click opens the app. Later clicks use the
            // cached verdict. A false verdict clears the snapshot, so snapshotIfFresh, which that
            // store serves, gives nothing to start from on later clicks.
            when (TileVersionGate.cachedOrPrewarm(this) ?: return null) {
                true -> snapshot
                false -> {
                    LastAppliedConfigStore.clearAsync(this)
                    null
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Проверка прямого запуска из плитки не удалась: ${e.javaClass.simpleName}")
            // Any failure in these checks counts as not startable and leads to opening the app.
            null
        }
    }

    /** Открывает [TileConnectActivity] и сворачивает шторку. */
    private fun openAppToConnect() {
        val appIntent = Intent(this, TileConnectActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            // From API 34 the PendingIntent overload of startActivityAndCollapse is used. Older
            // versions use the deprecated Intent overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // The fixed request code together with FLAG_UPDATE_CURRENT reuses one
                // PendingIntent and refreshes its extras.
                val pending = PendingIntent.getActivity(
                    this, REQUEST_CONNECT_FROM_TILE, appIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                startActivityAndCollapse(pending)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(appIntent)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Не удалось открыть приложение из плитки: ${e.javaClass.simpleName}")
        }
    }

    /** Перерисовывает [qsTile] по текущему состоянию сервиса. */
    internal fun refreshTile() {
        // qsTile is null when the tile is not bound, so refreshTile then does nothing.
        val tile = qsTile ?: return
        val ui = VpnTileState.tileStateFor(
            best.itea.vpn.core.service.TeaVpnService.vpnState.value,
            best.itea.vpn.core.service.TeaVpnService.currentActiveNodeName.value,
            best.itea.vpn.core.service.TeaVpnService.isBsActive.value
        )

        tile.state = if (ui.active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = VpnTileState.LABEL
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_vpn))
        // Tile.subtitle exists only from API 29, so older devices show the label alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = ui.subtitle
        }
        // Screen readers get the label plus the subtitle, for example "TeaVPN: Выключен".
        tile.contentDescription = "${VpnTileState.LABEL}: ${ui.subtitle}"
        tile.updateTile()
    }
}
