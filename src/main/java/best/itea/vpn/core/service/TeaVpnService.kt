/*
 * Runs the device-wide VPN as a foreground service. On connect it starts a local proxy core from a
 * JSON config, then sets up an Android TUN interface and hands its descriptor to a HEV tunnel,
 * which forwards packets into the core's SOCKS port. Every start, reload, disconnect and failure
 * step runs as a numbered command on one single-thread executor through CoreCommandSequencer, so
 * steps never overlap and stale work can be dropped. State that the UI, tile and notification read
 * lives in companion-object flows that the service updates. While connected, a one-second
 * coroutine timer samples traffic and watches the tunnel, and a watchdog asks SmartFailoverEngine
 * for a better config and hot-reloads it.
 */
package best.itea.vpn.core.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import best.itea.vpn.MainActivity
import best.itea.vpn.R
import best.itea.vpn.TeaVpnApplication
import best.itea.vpn.core.config.ConfigBuilder
import best.itea.vpn.core.config.HevTunConfig
import best.itea.vpn.core.diagnostics.ClientLogUploader
import best.itea.vpn.core.diagnostics.CoreDownloadProbe
import best.itea.vpn.core.diagnostics.LogScrubber
import best.itea.vpn.core.failover.SmartFailoverEngine
import best.itea.vpn.core.failover.SmartSession
import best.itea.vpn.core.model.RoutingMode
import best.itea.vpn.core.model.VpnState
import best.itea.vpn.core.network.PingEngine
import best.itea.vpn.data.SubscriptionRepository

import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Фоновая служба Tea VPN с HEV SOCKS5 поверх Android [VpnService.Builder] и Xray как локальный SOCKS.
 */
class TeaVpnService : VpnService() {

    /**
     * State and entry points shared by the whole process. They sit in the companion, so they
     * outlive any single service instance and app code can reach them without binding to the
     * service.
     */
    companion object {
        const val ACTION_CONNECT = "best.itea.vpn.CONNECT"
        const val ACTION_DISCONNECT = "best.itea.vpn.DISCONNECT"
        const val EXTRA_CONFIG_JSON = "extra_config_json"
        private const val TAG = "TeaVpnService"
        const val CHANNEL_ID = "tea_vpn_service"
        const val NOTIFICATION_ID = 1001
        /**
         * Longest time onDestroy blocks waiting for the teardown task on the core executor before
         * it shuts that executor down.
         */
        private const val TEARDOWN_WAIT_MS = 2000L

        /**
         * Set by startVpn and onCreate, so static helpers such as log trimming and log snapshots
         * can find box.log without a Context. While it is null, those helpers skip the file.
         */
        @Volatile
        private var appFilesDir: java.io.File? = null

        private val _vpnState = MutableStateFlow(VpnState.DISCONNECTED)
        val vpnState = _vpnState.asStateFlow()
        /**
         * Marked in startVpn before the service is asked to start. It is cleared by setVpnState
         * once the state reaches CONNECTED, ERROR or DISCONNECTED, or by startVpn itself if the
         * start call throws.
         */
        private val startRequestGate = StartRequestGate()

        /** Общее состояние для плитки и уведомления; обновляется приложением и сервисом. */
        private val _isBsActive = MutableStateFlow(false)
        val isBsActive = _isBsActive.asStateFlow()

        /**
         * Session counters are deltas from baseUidRxBytes/baseUidTxBytes; they are not raw totals.
         */
        private val _sessionRxBytes = MutableStateFlow(0L)
        val sessionRxBytes = _sessionRxBytes.asStateFlow()
        private val _sessionTxBytes = MutableStateFlow(0L)
        val sessionTxBytes = _sessionTxBytes.asStateFlow()
        /**
         * Written only by updateStatusFromApp. The notification shows it only when there is no
         * session traffic to show.
         */
        private val _subscriptionUsedBytes = MutableStateFlow(0L)
        val subscriptionUsedBytes = _subscriptionUsedBytes.asStateFlow()

        /**
         * -1 means no baseline yet. The next sampleSessionTraffic adopts its first reading as the
         * baseline, so that sample reports 0.
         */
        @Volatile
        private var baseUidRxBytes: Long = -1L

        @Volatile
        private var baseUidTxBytes: Long = -1L

        private val _lastErrorMessage = MutableStateFlow<String?>(null)
        val lastErrorMessage = _lastErrorMessage.asStateFlow()

        private val _connectedDurationSeconds = MutableStateFlow(0L)
        val connectedDurationSeconds = _connectedDurationSeconds.asStateFlow()

        /**
         * Placeholder label shown until startVpn or a failover result supplies a node name.
         */
        private val _currentActiveNodeName = MutableStateFlow("Автовыбор (Tea Fast)")
        val currentActiveNodeName = _currentActiveNodeName.asStateFlow()

        /** Запущенный HEV-туннель; null, когда туннель остановлен. */
        @Volatile
        private var activeHev: HevTunnel? = null

        /** true после запуска HEV: трафик берётся из его счётчиков, иначе из TrafficStats. */
        @Volatile
        private var useHevCounters: Boolean = false

        /** Конфигурация, с которой сейчас работает ядро. */
        @Volatile
        private var runningConfigJson: String? = null

        /** Увеличивается при каждом запуске и перезагрузке ядра. */
        @Volatile
        var coreGeneration: Long = 0L
            private set

        // Журнал событий ядра и запуска для диагностики.
        private val coreLogs: MutableList<String> = Collections.synchronizedList(mutableListOf())

        /** Последние кумулятивные счётчики HEV; используются, когда туннель не вернул данные. */
        @Volatile
        private var lastHevTraffic: Pair<Long, Long> = Pair(0L, 0L)

        fun isStartRequestPending(): Boolean = startRequestGate.isPending()

        /**
         * This is the single path for state changes. A real transition appends a timestamped line
         * to coreLogs. Connected and terminal states clear the start gate even when the state is
         * unchanged. Every entry into CONNECTING, repeated ones included, starts another
         * stuck-connection watcher.
         */
        private fun setVpnState(state: VpnState) {
            val previous = _vpnState.value
            _vpnState.value = state
            if (state != previous) {
                coreLogs.add("state ${previous.name} -> ${state.name} @${System.currentTimeMillis()}")
                // Trims from the oldest end. For example, 61 entries lose one and leave 60.
                while (coreLogs.size > 60) coreLogs.removeAt(0)
            }
            if (
                state == VpnState.CONNECTED ||
                state == VpnState.ERROR ||
                state == VpnState.DISCONNECTED
            ) {
                startRequestGate.clear()
            }
            if (state == VpnState.CONNECTING) watchStuckConnecting()
        }

        /**
         * Если через 20 с состояние всё ещё CONNECTING, отправляет снимок логов.
         */
        private fun watchStuckConnecting() {
            // The start time is taken before the thread sleeps, so the elapsed check measures from
            // the moment CONNECTING was set.
            val enteredAt = System.currentTimeMillis()
            Thread {
                try {
                    Thread.sleep(20_000)
                    if (_vpnState.value == VpnState.CONNECTING &&
                        System.currentTimeMillis() - enteredAt >= 20_000
                    ) {
                        coreLogs.add("stuck CONNECTING for 20s")
                        // The directory is copied now because the snapshot lambda runs later,
                        // inside the uploader.
                        val filesDirSnapshot = appFilesDir
                        ClientLogUploader.uploadCoreErrorAsync { buildLogSnapshot(filesDirSnapshot) }
                    }
                } catch (_: Throwable) {
                    // Стороннее смотровое действие не должно мешать VPN.
                }
            }.apply {
                // A daemon thread, so this watcher never keeps the JVM alive on its own.
                isDaemon = true
                name = "stuck-connecting-watch"
                start()
            }
        }

        /**
         * Сырые кумулятивные байты: счётчики HEV или TrafficStats приложения.
         */
        private fun readRawUidTraffic(): Pair<Long, Long> {
            // With HEV counters enabled, it returns the tunnel's cumulative pair. When the tunnel
            // is gone or returns null, it reuses the last good pair, so readings never fall back
            // to zero between samples.
            if (useHevCounters) {
                val hev = activeHev
                if (hev != null) {
                    val cumulative = hev.traffic()
                    if (cumulative != null) lastHevTraffic = cumulative
                }
                return lastHevTraffic
            }
            // Per-UID stats report a negative value when unsupported. In that case device-wide
            // totals are used instead, clamped at 0.
            val uid = android.os.Process.myUid()
            val uidRx = TrafficStats.getUidRxBytes(uid)
            val uidTx = TrafficStats.getUidTxBytes(uid)
            val rx = if (uidRx < 0L) TrafficStats.getTotalRxBytes().coerceAtLeast(0L) else uidRx
            val tx = if (uidTx < 0L) TrafficStats.getTotalTxBytes().coerceAtLeast(0L) else uidTx
            return Pair(rx, tx)
        }

        /**
         * fullStart calls this just before CONNECTED. By then startHevTun has switched to HEV
         * counters and zeroed lastHevTraffic, so the baseline is the new tunnel's first reading.
         */
        fun resetSessionTrafficBaseline() {
            val (rx, tx) = readRawUidTraffic()
            baseUidRxBytes = rx
            baseUidTxBytes = tx
            _sessionRxBytes.value = 0L
            _sessionTxBytes.value = 0L
        }

        /** Обновляет счётчики трафика текущей сессии относительно базовой точки. */
        fun sampleSessionTraffic() {
            val (rx, tx) = readRawUidTraffic()

            // The baseline is re-anchored when a counter goes backwards, for example after the
            // tunnel restarts. If the baseline is 5000 and rx now reads 1200, the baseline becomes
            // 1200 and the session shows 0 instead of a negative value.
            if (baseUidRxBytes < 0L || rx < baseUidRxBytes) baseUidRxBytes = rx
            if (baseUidTxBytes < 0L || tx < baseUidTxBytes) baseUidTxBytes = tx

            _sessionRxBytes.value = (rx - baseUidRxBytes).coerceAtLeast(0L)
            _sessionTxBytes.value = (tx - baseUidTxBytes).coerceAtLeast(0L)
        }

        /**
         * Units are 1024-based, but units switch at 1000 so the number shown stays below four
         * digits. For example, 1,048,575 bytes is 1023.99 KB, which is at least 1000, so it shows
         * as "1.0 МБ". 500 bytes is 0.49 KB, raised to the 1 KB minimum.
         */
        fun formatBytesCompact(bytes: Long): String {
            val kb = bytes / 1024.0
            val mb = kb / 1024.0
            return when {
                bytes <= 0L -> "0 КБ"
                kb < 1000.0 -> String.format(Locale.US, "%.0f КБ", kb.coerceAtLeast(1.0))
                mb < 1000.0 -> String.format(Locale.US, "%.1f МБ", mb)
                else -> String.format(Locale.US, "%.2f ГБ", mb / 1024.0)
            }
        }

        private fun cleanShortNodeName(raw: String?): String =
            VpnTileState.shortNodeName(raw)

        /**
         * Safe to call repeatedly: re-creating a channel with the same ID only refreshes its name
         * and description. Low importance keeps status updates from making sound.
         */
        fun ensureChannel(context: Context) {
            val mgr = context.getSystemService(NotificationManager::class.java) ?: return
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.vpn_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = context.getString(R.string.vpn_channel_desc)
                    setShowBadge(false)
                }
            )
        }

        /**
         * Строит статусное уведомление; пока VPN подключается или подключён, добавляет действие «Отключить».
         */
        fun buildStatusNotification(context: Context): Notification {
            ensureChannel(context)
            // FLAG_IMMUTABLE satisfies the mutability-flag requirement for PendingIntents on
            // Android 12 and later. FLAG_UPDATE_CURRENT reuses the same slot each time the
            // notification is rebuilt.
            val openApp = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val vpnState = _vpnState.value
            val isConnected = vpnState == VpnState.CONNECTED
            val isConnecting = vpnState == VpnState.CONNECTING
            // The raw node name is shortened through VpnTileState. If the result is blank, the
            // title falls back to a generic "protected" label.
            val shortTagCleaned = cleanShortNodeName(_currentActiveNodeName.value)
            val title = when (vpnState) {
                VpnState.CONNECTED -> {
                    if (shortTagCleaned.isNotBlank()) "Tea VPN • $shortTagCleaned" else "Tea VPN • Защищено"
                }
                VpnState.CONNECTING -> "Tea VPN • Подключение…"
                else -> "Tea VPN • Отключен"
            }
            val censorBypass = if (_isBsActive.value) "Вкл" else "Нет"
            val vpnLabel = when (vpnState) {
                VpnState.CONNECTED -> "Вкл"
                VpnState.CONNECTING -> "Подкл…"
                else -> "Выкл"
            }
            val trafficBytes = _sessionRxBytes.value + _sessionTxBytes.value
            val subUsed = _subscriptionUsedBytes.value
            // Session counters are shown while connected, and also after a disconnect, because
            // disconnectCommand samples them one last time and does not zero them. Otherwise the
            // subscription total is shown if one is known, and zeros if not.
            val trafficLabel = when {
                isConnected || trafficBytes > 0L -> "↓${formatBytesCompact(_sessionRxBytes.value)} ↑${formatBytesCompact(_sessionTxBytes.value)}"
                subUsed > 0L -> "Трафик: ${formatBytesCompact(subUsed)}"
                else -> "↓0 КБ ↑0 КБ"
            }
            val body = "VPN: $vpnLabel • БС: $censorBypass • $trafficLabel"

            // Ongoing only while connected or connecting, so an active session's notification
            // can't be swiped away. It is silent and alerts once, because the duration timer
            // re-posts it every two seconds.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_tile_vpn)
                .setContentIntent(openApp)
                .setOngoing(isConnected || isConnecting)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)

            // The disconnect action goes back through onStartCommand as ACTION_DISCONNECT, so it
            // is queued like any other core command.
            if (isConnected || isConnecting) {
                val disconnectIntent = Intent(context, TeaVpnService::class.java).apply {
                    action = ACTION_DISCONNECT
                }
                val disconnectPending = PendingIntent.getService(
                    context,
                    1,
                    disconnectIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                builder.addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    context.getString(R.string.vpn_action_disconnect),
                    disconnectPending
                )
            }
            return builder.build()
        }

        /** Обновляет статус БС и трафик подписки из приложения и перерисовывает уведомление. */
        fun updateStatusFromApp(
            context: Context,
            isBsActive: Boolean,
            subscriptionUsedBytes: Long? = null,
        ) {
            // A null or negative usage value leaves the stored total unchanged.
            val prevBs = _isBsActive.value
            _isBsActive.value = isBsActive
            if (subscriptionUsedBytes != null && subscriptionUsedBytes >= 0L) {
                _subscriptionUsedBytes.value = subscriptionUsedBytes
            }
            // The notification is redrawn only when the bypass flag flipped or the VPN is
            // connected. The tile is pushed either way.
            if (prevBs != isBsActive || _vpnState.value == VpnState.CONNECTED) {
                try {
                    val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    if (mgr != null) {
                        mgr.notify(NOTIFICATION_ID, buildStatusNotification(context))
                    }
                } catch (_: Exception) {
                }
            }
            VpnTileService.pushStateIfChanged(context)
        }

        /** Перерисовывает уведомление и обновляет плитку быстрых настроек. */
        fun refreshShadeNotification(context: Context) {
            try {
                val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                if (mgr != null) {
                    mgr.notify(NOTIFICATION_ID, buildStatusNotification(context))
                }
            } catch (_: Exception) {
            }
            VpnTileService.pushStateIfChanged(context)
        }

        /** Размер box.log, после которого файл очищается. */
        private const val BOX_LOG_TRIM_BYTES = 512 * 1024

        /**
         * Empties the file instead of keeping a tail once it passes 512 KiB; a 600,000-byte log
         * becomes empty. The duration timer calls this every 60 connected seconds.
         */
        fun trimBoxLogIfOversized() {
            val dir = appFilesDir ?: return
            try {
                val log = File(dir, "box.log")
                if (log.exists() && log.length() > BOX_LOG_TRIM_BYTES) {
                    log.writeText("")
                }
            } catch (_: Exception) {
            }
        }

        /**
         * Отправляет снимок логов, если задан force и VPN находится в состоянии ERROR.
         */
        fun scheduleLogsUpload(force: Boolean = false) {
            // Does nothing without force. With force, it uploads only when the current state is
            // ERROR, so the unconditional call in onDestroy uploads only after a failure.
            try {
                if (!force) return
                if (_vpnState.value == VpnState.ERROR) {
                    val filesDirSnapshot = appFilesDir
                    ClientLogUploader.uploadCoreErrorAsync { buildLogSnapshot(filesDirSnapshot) }
                }
            } catch (_: Throwable) {
            }
        }

        /** Адрес и порт outbound auto-protection из запущенного конфига или null. */
        fun activePrimaryEndpoint(): Pair<String, Int>? = try {
            // Walks outbounds to the entry tagged auto-protection, then settings.vnext[0]. Any
            // missing link throws and yields null, including when nothing is running, because "{}"
            // has no outbounds.
            val outbounds = JSONObject(runningConfigJson ?: "{}").getJSONArray("outbounds")
            (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
                .first { it.optString("tag") == "auto-protection" }
                .getJSONObject("settings").getJSONArray("vnext")
                .getJSONObject(0).let { it.getString("address") to it.getInt("port") }
        } catch (_: Throwable) { null }

        /**
         * Does blocking network I/O: two TCP connects of up to 2.5 s each, a proxied HTTP call of
         * up to 6 s, and download probes. Call it off the main thread.
         */
        fun diagnosticText(context: Context): String {
            val lines = mutableListOf<String>()
            lines += "Device: ${Build.MANUFACTURER} ${Build.MODEL}"
            lines += "Android: ${Build.VERSION.RELEASE}, SDK: ${Build.VERSION.SDK_INT}"
            val runningConfig = runCatching {
                JSONObject(runningConfigJson ?: "{}")
            }.getOrNull()
            lines += "TUN stack: HEV 2.19.0 / lwIP, MTU: ${activeHev?.mtu ?: 0}, running: ${activeHev?.isRunning() == true}"

            // The transport of PingEngine's chosen network is classified as missing, Wi-Fi,
            // cellular or other.
            val probeNetwork = PingEngine.findPhysicalNetwork(context)
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val probeCapabilities = probeNetwork?.let(cm::getNetworkCapabilities)
            val probeKind = when {
                probeCapabilities == null -> "missing"
                probeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                probeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
            lines += "Physical network: $probeKind"
            val outbounds = runningConfig?.optJSONArray("outbounds")?.let { array ->
                (0 until array.length()).map(array::getJSONObject)
            }.orEmpty()
            lines += "Core: Xray 26.9.9 / AndroidLibXrayLite, generation: $coreGeneration"

            val activeNetwork = cm.activeNetwork
            val activeCapabilities = activeNetwork?.let(cm::getNetworkCapabilities)
            // Records whether the default network is the VPN and whether the probe network is the
            // default network.
            lines += "Network selection: activeIsVpn=${activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)}, probeMatchesActive=${probeNetwork == activeNetwork}, probeValidated=${probeCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}"

            val primaryServer = diagnosticEndpoint(outbounds, "auto-protection")
            if (primaryServer != null) {
                // Two direct TCP connects to the primary server: first on the app's default
                // network, then bound to the probe network. Comparing the two shows which path
                // reaches the server. When there is no probe network, the second connect is
                // unbound as well.
                listOf(false, true).forEach { bound ->
                    val started = SystemClock.elapsedRealtime()
                    val result = runCatching {
                        Socket().use { socket ->
                            if (bound && probeNetwork != null) probeNetwork.bindSocket(socket)
                            socket.connect(
                                InetSocketAddress(primaryServer.getString("address"), primaryServer.getInt("port")),
                                2_500
                            )
                        }
                        "OK"
                    }
                    val elapsed = SystemClock.elapsedRealtime() - started
                    // The status is the exception class name on failure and "OK" on success.
                    val status = result.exceptionOrNull()?.javaClass?.simpleName ?: "OK"
                    lines += "Direct TCP (${if (bound) "probe network" else "app default"}): $status, $elapsed ms"
                }
            }

            lines += "Main route: ${diagnosticDescribeRoute(context, outbounds, "auto-protection")}"
            // If any routing rule sends traffic to the smart-youtube outbound, that outbound is
            // described. If none does, or there is no running config, auto-protection is used.
            val routeTag = runningConfig
                ?.optJSONObject("routing")
                ?.optJSONArray("rules")
                ?.let { rules ->
                    (0 until rules.length()).any { rules.getJSONObject(it).optString("outboundTag") == "smart-youtube" }
                }
                ?.let { if (it) "smart-youtube" else "auto-protection" }
                ?: "auto-protection"
            lines += "YouTube route: ${diagnosticDescribeRoute(context, outbounds, routeTag)}"

            // The proxy check runs only while connected. An HTTP request through the local SOCKS
            // port tests the core end to end and reports either the HTTP code or the exception
            // class name.
            if (_vpnState.value == VpnState.CONNECTED) {
                val started = SystemClock.elapsedRealtime()
                val proxyResult = runCatching {
                    val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", ConfigBuilder.LOCAL_MIXED_PORT))
                    val client = OkHttpClient.Builder()
                        .proxy(proxy)
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .readTimeout(3, TimeUnit.SECONDS)
                        .callTimeout(6, TimeUnit.SECONDS)
                        .build()
                    client.newCall(Request.Builder().url("https://vpn-service.example/").build())
                        .execute()
                        .use { "HTTP ${it.code}" }
                }
                val elapsed = SystemClock.elapsedRealtime() - started
                val proxyStatus = proxyResult.exceptionOrNull()?.javaClass?.simpleName ?: proxyResult.getOrNull()
                lines += "Core SOCKS path: $proxyStatus, $elapsed ms"
                lines += CoreDownloadProbe.report()
                // The extra route download probe runs only if the running config declares an
                // inbound tagged youtube-probe.
                val hasYouTubeRouteProbe = runningConfig?.optJSONArray("inbounds")?.let { array ->
                    (0 until array.length()).any { array.getJSONObject(it).optString("tag") == "youtube-probe" }
                }
                if (hasYouTubeRouteProbe == true) {
                    lines += CoreDownloadProbe.report(20810, "YouTube route download")
                }
            } else {
                lines += "Core SOCKS path: skipped (VPN not connected)"
            }

            // The whole report, including the log snapshot, passes through LogScrubber before it
            // is returned.
            return LogScrubber.scrub(lines.joinToString("\n") + "\n" + buildLogSnapshot(context.filesDir))
        }

        /**
         * Same path as activePrimaryEndpoint, but the opt* calls return null instead of throwing
         * when a link is missing.
         */
        private fun diagnosticEndpoint(outbounds: List<JSONObject>, tag: String): JSONObject? =
            outbounds.firstOrNull { it.optString("tag") == tag }?.optJSONObject("settings")
                ?.optJSONArray("vnext")?.optJSONObject(0)

        private fun diagnosticDescribeRoute(
            context: Context,
            outbounds: List<JSONObject>,
            tag: String,
        ): String {
            // Finds the readable node name by matching the endpoint's address and port against the
            // subscription's nodes. If nothing matches, it falls back to "selected node".
            val endpoint = diagnosticEndpoint(outbounds, tag) ?: return "$tag -> blocked/unavailable"
            val node = SubscriptionRepository.getInstance(context).profile.value.nodes.firstOrNull {
                it.host == endpoint.optString("address") && it.port == endpoint.optInt("port")
            }
            return "$tag -> ${node?.name ?: "selected node"}"
        }

        /**
         * Takes at most the last 80 lines of box.log. A missing directory, a missing file or a
         * read error gives an empty part, and the box section is then left out.
         */
        private fun buildLogSnapshot(filesDir: File?): String {
            val boxPart = try {
                filesDir?.let { File(it, "box.log") }
                    ?.takeIf { it.exists() }
                    ?.readLines()
                    ?.takeLast(80)
                    ?.joinToString("\n")
                    .orEmpty()
            } catch (_: Exception) {
                ""
            }
            // Iterating a synchronizedList requires holding its lock, so the join runs inside
            // synchronized(coreLogs).
            val corePart = synchronized(coreLogs) { coreLogs.joinToString("\n") }
            val sdkInt = Build.VERSION.SDK_INT
            val state = _vpnState.value
            val node = _currentActiveNodeName.value
            val err = _lastErrorMessage.value
            val timestamp = Date()
            return "App: 1.4.23, SDK: $sdkInt, " +
                "State: $state, Node: $node, Err: $err, Time: $timestamp\n" +
                "--- Core Logs ---\n$corePart" +
                if (boxPart.isNotEmpty()) "\n--- Box Log ---\n$boxPart" else ""
        }

        /**
         * Records the files directory, the config's servers, the node name and the optional bypass
         * flag, and clears the last error, all before asking Android to start the service. VPN
         * consent is not checked here: without it, startHevTun fails and fullStart ends in ERROR.
         */
        fun startVpn(
            context: Context,
            configJson: String,
            nodeName: String = "Автовыбор",
            isBsActive: Boolean? = null,
        ) {
            appFilesDir = context.filesDir
            ClientLogUploader.rememberConfigServers(configJson)
            _currentActiveNodeName.value = nodeName
            if (isBsActive != null) _isBsActive.value = isBsActive

            _lastErrorMessage.value = null
            val intent = Intent(context, TeaVpnService::class.java).apply {
                action = ACTION_CONNECT
                putExtra(EXTRA_CONFIG_JSON, configJson)
            }
            // The gate is marked before the start call so isStartRequestPending reports true at
            // once. If the call throws, the gate is cleared and the error is rethrown to the
            // caller.
            startRequestGate.mark()
            try {
                // startForegroundService obliges the service to call startForeground soon, which
                // handleConnect does before any slow work.
                context.startForegroundService(intent)
            } catch (error: Exception) {
                startRequestGate.clear()
                throw error
            }
            VpnTileService.pushStateIfChanged(context)
        }

        /**
         * The disconnect goes through onStartCommand and the same command queue as connects, so it
         * runs after any start already queued.
         */
        fun stopVpn(context: Context) {
            val intent = Intent(context, TeaVpnService::class.java).apply {
                action = ACTION_DISCONNECT
            }
            context.startService(intent)
        }

        fun updateDynamicDomains(ai: List<String>, yt: List<String>) {
            // Ничего не делает.
        }
    }

    /**
     * Non-null only from fullStart creating the core until stopXrayCore. handleConnect uses it,
     * together with CONNECTED, to choose hot reload over full start.
     */
    @Volatile private var xrayCore: XrayCore? = null
    @Volatile private var timerJob: Job? = null
    /**
     * Set first in onDestroy. Queued connect and failover commands check it and return without
     * touching the core.
     */
    @Volatile private var destroyed = false

    /**
     * Keeps reportHevFailure to a single queued failure command until that command starts running.
     */
    @Volatile private var hevFailureQueued = false

    private var watchdogJob: kotlinx.coroutines.Job? = null
    /**
     * Runs the duration timer and the watchdog coroutines on the Default dispatcher, outside the
     * core command thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + Job())

    /**
     * A single thread, so every core command runs in submission order and never overlaps another.
     */
    private val coreExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "tea-core-commands").apply { isDaemon = true }
    }
    /**
     * Gives each enqueued command a sequence number. shouldRunConnect, isLatest and snapshot are
     * then used to skip work that a newer command has superseded.
     */
    private val commandSequencer = CoreCommandSequencer()

    /**
     * The most recent startId from onStartCommand. It is used for stopSelfResult when a command
     * carries none, such as onRevoke and watchdog reloads.
     */
    @Volatile private var latestStartId = 0

    // TUN-дескриптор и HEV-туннель, передающий трафик в SOCKS ядра Xray.
    private val vpnInterface = AtomicReference<ParcelFileDescriptor?>(null)
    /**
     * One tunnel object is reused across starts. activeHev points at it only between startHevTun
     * and stopCoreAndTun.
     */
    private val hevTunnel = HevTunnel()

    // true, пока идёт остановка ядра и туннеля.
    @Volatile private var isStoppingCore = false

    override fun onCreate() {
        super.onCreate()
        // Covers the case where the system starts the service without startVpn having run in this
        // process.
        appFilesDir = filesDir
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recording startId and queueing happen under the sequencer lock. This keeps
        // stopIfLastCommand's "is latest" check consistent with what has been submitted.
        synchronized(commandSequencer) {
            latestStartId = startId
            // A null intent or an unknown action queues nothing.
            when (intent?.action) {
                ACTION_CONNECT -> handleConnect(intent?.getStringExtra(EXTRA_CONFIG_JSON).orEmpty(), startId)
                ACTION_DISCONNECT -> handleDisconnect(startId)
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY
    }

    /**
     * startForeground runs immediately on the calling thread to meet the startForegroundService
     * deadline, before the slow core work is queued. From Android 14 on, a foreground service type
     * must be given, and system-exempted is used.
     */
    private fun handleConnect(configJson: String, startId: Int) {
        _lastErrorMessage.value = null
        val n = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
            )
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
        // A connect is skipped if a newer command has superseded it by the time it runs. An
        // existing core in CONNECTED is hot-reloaded; any other state gets a full start.
        enqueueCoreCommand { seq ->
            if (destroyed || !commandSequencer.shouldRunConnect(seq)) return@enqueueCoreCommand
            val existing = xrayCore
            if (existing != null && _vpnState.value == VpnState.CONNECTED) {
                hotReload(existing, configJson, seq, startId, origin = "app")
            } else {
                fullStart(configJson, seq, startId)
            }
        }
    }

    /**
     * Pending tile connect requests are cancelled before the disconnect is queued.
     */
    private fun handleDisconnect(startId: Int? = null) {
        TileConnectRequests.shared.cancel()
        enqueueCoreCommand { seq -> disconnectCommand(seq, startId) }
    }

    /**
     * Exceptions from a command are logged by class name only and then swallowed, so later
     * commands still run. After onDestroy shuts the executor down, new commands are rejected and
     * only logged.
     */
    private fun enqueueCoreCommand(command: (Long) -> Unit) {
        try {
            commandSequencer.submit(
                { task -> coreExecutor.execute(task) },
                { seq ->
                    try {
                        command(seq)
                    } catch (error: Exception) {
                        Log.e(TAG, "Команда ядра завершилась с ошибкой: ${error.javaClass.simpleName}")
                    }
                },
            )
        } catch (_: RejectedExecutionException) {
            Log.w(TAG, "Очередь ядра уже закрыта (служба уничтожается)")
        }
    }

    /**
     * Останавливает службу, только если эта команда последняя в очереди.
     */
    private fun stopIfLastCommand(seq: Long, startId: Int?) {
        // Returns without stopping if a newer command was queued after this one, so a pending
        // connect keeps the service alive.
        if (destroyed) return
        val id = synchronized(commandSequencer) {
            if (!commandSequencer.isLatest(seq)) return
            startId ?: latestStartId
        }
        // stopSelfResult stops the service only if the ID matches the latest start the system
        // delivered. Foreground is left only when the stop was accepted.
        if (stopSelfResult(id)) leaveForeground()
    }

    /**
     * Перезагружает конфигурацию запущенного ядра без перезапуска TUN; при ошибке или смене MTU выполняет полный запуск.
     */
    private fun hotReload(server: XrayCore, configJson: String, seq: Long, startId: Int, origin: String) {
        // Steps run in this order: HEV compatibility check; MTU compare, because a changed MTU
        // needs a new TUN, so 1500 becoming 1400 forces fullStart; no-op when the same config is
        // already running; reload; publish the config and bump the generation; then a 150 ms wait
        // and a HEV liveness check. Any exception falls back to a full start with the same seq.
        try {
            check(HevTunConfig.acceptsCoreConfig(configJson)) {
                "Конфигурация не поддерживает HEV; откройте приложение и подключитесь заново"
            }
            if (hevTunnel.mtu != ConfigBuilder.tunMtu()) {
                fullStart(configJson, seq, startId)
                return
            }

            // The change summary is computed only for the log line below.
            val changes = ConfigChangeSummary.describe(server.activeConfig, configJson)
            if (server.isRunning && server.activeConfig == configJson) {
                writeDebugMessage("core config unchanged, origin=$origin @${System.currentTimeMillis()}")
                return
            }

            writeDebugMessage("core reload begin, origin=$origin, changes=$changes @${System.currentTimeMillis()}")
            server.reload(configJson)
            // The running config and SmartSession.appliedConfigJson are both taken from what the
            // core reports as active after the reload.
            runningConfigJson = server.activeConfig
            SmartSession.appliedConfigJson = runningConfigJson
            coreGeneration += 1
            writeDebugMessage("core reload done, generation=$coreGeneration @${System.currentTimeMillis()}")

            Thread.sleep(150)
            check(hevTunnel.isRunning()) { "Обработчик HEV остановился" }
            // An ERROR set while reloading is left in place instead of being overwritten with
            // CONNECTED.
            if (_vpnState.value != VpnState.ERROR) {
                setVpnState(VpnState.CONNECTED)
                sampleSessionTraffic()
                updateNotification()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Hot-reload не удался, выполняем полный перезапуск ядра: ${e.message}")
            fullStart(configJson, seq, startId)
        }
    }

    /**
     * Полный запуск: ядро Xray, затем Android TUN и HEV.
     */
    private fun fullStart(configJson: String, seq: Long, startId: Int) {
        // The state becomes CONNECTING first, then any previous core and TUN are torn down before
        // the new core is created.
        setVpnState(VpnState.CONNECTING)
        updateNotification()

        try {
            stopCoreAndTun()
            // Очищаем box.log перед новым запуском.
            try { File(filesDir, "box.log").writeText("") } catch (_: Exception) { }

            // Core library initialisation runs on every full start, before the core object is
            // built.
            TeaVpnApplication.initXray(this)

            val server = XrayCore(filesDir) { message -> writeDebugMessage(message) }
            xrayCore = server

            // xrayCore is already set, so if this check fails, stopCoreAndTun in the catch
            // still cleans up the server.
            check(HevTunConfig.acceptsCoreConfig(configJson)) {
                "Старый снимок TUN; откройте приложение и подключитесь заново"
            }
            // The core starts before the TUN is established because HEV forwards TUN traffic into
            // the core's SOCKS port.
            server.start(configJson)
            runningConfigJson = server.activeConfig
            SmartSession.appliedConfigJson = runningConfigJson
            coreGeneration += 1
            writeDebugMessage("core start, generation=$coreGeneration @${System.currentTimeMillis()}")
            startHevTun()
            // Даём HEV время запуститься.
            Thread.sleep(300)
            check(hevTunnel.isRunning()) { "Обработчик HEV не запустился" }

            if (_vpnState.value != VpnState.ERROR) {
                // The baseline is reset before CONNECTED, so the first timer sample counts from
                // zero for the new tunnel.
                resetSessionTrafficBaseline()
                setVpnState(VpnState.CONNECTED)
                updateNotification()
                // The timer and watchdog are started only on a successful start. Both loop while
                // the state is CONNECTED.
                startDurationTimer()
                startWatchdog()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка запуска VPN ядра", e)
            // Appends the last three core log lines to the error text. A failure with message "x"
            // and log lines a, b, c reads "x (a | b | c)".
            val recentLog = synchronized(coreLogs) { coreLogs.takeLast(3).joinToString(" | ") }
            val details = if (recentLog.isNotBlank()) " ($recentLog)" else ""
            _lastErrorMessage.value = (e.message ?: "Ошибка инициализации VPN ядра Xray") + details
            setVpnState(VpnState.ERROR)
            scheduleLogsUpload(force = true)
            // Tears down the half-started core and TUN after the ERROR state is set.
            // isStoppingCore keeps the timer from reporting this as a HEV failure.
            stopCoreAndTun()
            updateNotification()
            stopIfLastCommand(seq, startId)
        }
    }

    /**
     * There is no sequence check, so a disconnect always runs once reached. The final traffic
     * sample keeps the session totals visible in the notification after the VPN stops.
     */
    private fun disconnectCommand(seq: Long, startId: Int?) {
        sampleSessionTraffic()
        // Timer and watchdog are cancelled before teardown so neither reacts to the stopping
        // tunnel.
        timerJob?.cancel()
        watchdogJob?.cancel()
        watchdogJob = null
        stopCoreAndTun()
        setVpnState(VpnState.DISCONNECTED)
        _lastErrorMessage.value = null
        _connectedDurationSeconds.value = 0
        updateNotification()
        stopIfLastCommand(seq, startId)
    }

    /**
     * isStoppingCore stays true for the whole teardown. The duration timer and reportHevFailure
     * then ignore HEV going down. The order is HEV, then core, then TUN descriptor, and the
     * finally block still stops the core and closes the TUN if stopping HEV throws. It is harmless
     * when nothing is running.
     */
    private fun stopCoreAndTun() {
        isStoppingCore = true
        try {
            try { hevTunnel.stop() } catch (e: Exception) {
                Log.w(TAG, "Остановка HEV: " + e.javaClass.simpleName)
            } finally {
                activeHev = null
                stopXrayCore()
                cleanupTun()
            }
        } finally {
            isStoppingCore = false
        }
    }

    private fun leaveForeground() {
        // DETACH leaves the last status notification in the shade after the service leaves
        // foreground.
        stopForeground(STOP_FOREGROUND_DETACH)
    }

    private fun stopXrayCore() {
        try {
            xrayCore?.stop()
        } catch (e: Exception) {
            Log.w(TAG, "Исключение при остановке xrayCore: ${e.message}")
        }
        xrayCore = null
        runningConfigJson = null
    }

    private fun cleanupTun() {
        // getAndSet(null) means the descriptor is closed at most once, even if teardown runs
        // twice.
        vpnInterface.getAndSet(null)?.let {
            try { it.close() } catch (_: Exception) { }
        }
    }

    /**
     * Each one-second tick adds a second, samples traffic, re-posts the notification on even
     * seconds and trims box.log every 60 seconds. Duration counts ticks, not wall-clock time. The
     * loop ends when the state leaves CONNECTED or when HEV stops outside a deliberate teardown.
     */
    private fun startDurationTimer() {
        timerJob?.cancel()
        _connectedDurationSeconds.value = 0
        timerJob = serviceScope.launch {
            while (_vpnState.value == VpnState.CONNECTED) {
                delay(1000)
                // Во время штатной остановки ядра HEV закрывается; это не считается сбоем.
                if (!isStoppingCore && !hevTunnel.isRunning()) {
                    reportHevFailure()
                    break
                }
                _connectedDurationSeconds.value += 1
                sampleSessionTraffic()
                if (_connectedDurationSeconds.value % 2 == 0L) updateNotification()
                if (_connectedDurationSeconds.value % 60L == 0L) trimBoxLogIfOversized()
            }
        }
    }

    /**
     * Фоновый watchdog: один раз обновляет удалённый конфиг и нагрузку узлов, затем
     * периодически проверяет, нужен ли автоматический переход на другой узел.
     */
    private fun startWatchdog() {
        // After a 1.5 s delay, it refreshes the remote client config and node loads once, ignoring
        // errors. It then probes in a loop while connected.
        watchdogJob?.cancel()
        watchdogJob = serviceScope.launch {
            delay(1500)
            if (_vpnState.value != VpnState.CONNECTED) return@launch
            try {
                val repo = SubscriptionRepository.getInstance(this@TeaVpnService)
                repo.fetchRemoteClientConfig()
                repo.refreshNodeLoadsOnly()
            } catch (_: Exception) { }
            while (_vpnState.value == VpnState.CONNECTED) {
                try {
                    // The sequencer is snapshotted before probing. applySmartFailover can then
                    // tell whether any command arrived while the probe ran.
                    val baseSeq = commandSequencer.snapshot()
                    val result = SmartFailoverEngine.probeAndEvaluate(this@TeaVpnService)
                    if (result?.configChanged == true) {
                        applySmartFailover(
                            configJson = result.configJson,
                            nodeLabel = result.nodeLabel,
                            bsActive = result.bsActive,
                            baseSeq = baseSeq,
                        )
                    }
                } catch (err: kotlinx.coroutines.CancellationException) {
                    throw err
                } catch (e: Exception) {
                    Log.w(TAG, "Ошибка в фоновом watchdog: ${e.message}")
                }
                // The remote interval is clamped to 8–120 s, so 5 becomes 8 and 300 becomes 120.
                // If reading it fails, 22 s is used.
                val intervalSec = try {
                    SubscriptionRepository.getInstance(this@TeaVpnService)
                        .remoteConfig.value.watchdogIntervalSec.coerceIn(8L, 120L)
                } catch (_: Exception) {
                    22L
                }
                delay(intervalSec * 1000L)
            }
        }
    }

    /**
     * Posts straight to coreExecutor, not through enqueueCoreCommand, so the result gets no new
     * sequence number and is judged against baseSeq. If the result is discarded,
     * SmartSession.appliedConfigJson is set back to the config actually running.
     */
    private fun applySmartFailover(
        configJson: String,
        nodeLabel: String,
        bsActive: Boolean,
        baseSeq: Long,
    ) {
        try {
        coreExecutor.execute {
            // Результат устарел, если после снимка очереди пришла новая команда.
            if (destroyed || !commandSequencer.isLatest(baseSeq)) {
                SmartSession.appliedConfigJson = runningConfigJson
                writeDebugMessage("watchdog result discarded: newer command @${System.currentTimeMillis()}")
                return@execute
            }
            // Результат применяется только в режиме автоматического переключения.
            if (runBlocking { routingModeOf(this@TeaVpnService) } != RoutingMode.AUTO_FAILOVER) {
                writeDebugMessage("watchdog result discarded: mode changed @${System.currentTimeMillis()}")
                SmartSession.appliedConfigJson = runningConfigJson
                return@execute
            }
            // Label, bypass flag and server list are published before the reload. They change even
            // if the core turns out not to be CONNECTED.
            _currentActiveNodeName.value = nodeLabel
            _isBsActive.value = bsActive
            ClientLogUploader.rememberConfigServers(configJson)
            val server = xrayCore
            if (server != null && _vpnState.value == VpnState.CONNECTED) {
                hotReload(server, configJson, baseSeq, latestStartId, origin = "watchdog")
            }
        }
        } catch (_: RejectedExecutionException) {
            // Исполнитель уже остановлен: служба уничтожается.
        }
    }

    /**
     * destroyed is set first so queued commands bail out. Teardown goes onto the core executor so
     * it runs after the current command instead of concurrently. ERROR is kept so the UI still
     * sees the failure; in that case only the start gate is cleared.
     */
    override fun onDestroy() {
        destroyed = true
        val teardown = try {
            coreExecutor.submit(Runnable {
                timerJob?.cancel()
                watchdogJob?.cancel()
                watchdogJob = null
                stopCoreAndTun()
                _connectedDurationSeconds.value = 0
                if (_vpnState.value != VpnState.ERROR) {
                    setVpnState(VpnState.DISCONNECTED)
                } else {
                    startRequestGate.clear()
                }
                VpnTileService.pushStateIfChanged(this)
            })
        } catch (_: Exception) {
            // If the executor already rejects work, there is no teardown future, and the wait
            // below is skipped.
            null
        }
        try {
            teardown?.get(TEARDOWN_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "Разбор ядра не завершился за $TEARDOWN_WAIT_MS мс: ${e.javaClass.simpleName}")
        }
        // After shutdown, later submissions, for example from the watchdog, are rejected and
        // caught by their callers.
        coreExecutor.shutdown()
        VpnTileService.pushStateIfChanged(this)
        scheduleLogsUpload(force = true)
        super.onDestroy()
    }

    /**
     * Called when the system withdraws the VPN. It uses the normal disconnect path, with
     * latestStartId for stopping.
     */
    override fun onRevoke() {
        handleDisconnect()
        super.onRevoke()
    }

    private fun startHevTun() {
        // prepare returns a consent intent when permission is missing. A service can't show it, so
        // the start fails here and fullStart turns this into ERROR.
        val prepareIntent = prepare(this)
        if (prepareIntent != null) error("Системное разрешение VpnService не предоставлено")

        val mtu = ConfigBuilder.tunMtu()
        // One address, one DNS server and an IPv4 default route send all IPv4 traffic into the
        // TUN. This app's own package is excluded, so sockets from this process stay outside the
        // tunnel. allowBypass lets other apps opt out.
        val result = Builder()
            .setSession("Tea VPN")
            .setMtu(mtu)
            .addAddress(HevTunConfig.ADDRESS, HevTunConfig.PREFIX)
            .addDnsServer(HevTunConfig.DNS_ADDRESS)
            .addRoute("0.0.0.0", 0)
            .addDisallowedApplication(packageName)
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setMetered(false)
                allowBypass()
            }
            .establish() ?: error("Не удалось создать Android TUN для HEV")

        // The descriptor is stored before HEV starts, so cleanupTun closes it even if
        // hevTunnel.start throws.
        vpnInterface.set(result)
        hevTunnel.start(filesDir, result.fd, mtu)
        // The counters are reset with the new tunnel, so the upcoming baseline reads from HEV
        // counting up from zero.
        lastHevTraffic = Pair(0L, 0L)
        useHevCounters = true
        activeHev = hevTunnel
        hevFailureQueued = false
        coreLogs.add("HEV start, mtu=$mtu")
    }

    /** Ставит в очередь обработку неожиданной остановки HEV, не более одной за раз. */
    private fun reportHevFailure() {
        // Called from the duration timer. The queued command re-checks every condition, because a
        // disconnect or restart may have run before it. It resets the flag as soon as it starts,
        // and it leaves the service running in ERROR rather than stopping it.
        if (hevFailureQueued || isStoppingCore) return
        hevFailureQueued = true
        enqueueCoreCommand {
            hevFailureQueued = false
            if (
                !destroyed &&
                _vpnState.value == VpnState.CONNECTED &&
                !isStoppingCore &&
                !hevTunnel.isRunning()
            ) {
                _lastErrorMessage.value = "Обработчик TUN HEV остановился"
                coreLogs.add("HEV stopped unexpectedly")
                setVpnState(VpnState.ERROR)
                timerJob?.cancel(); watchdogJob?.cancel()
                stopCoreAndTun()
                updateNotification()
                scheduleLogsUpload(force = true)
            }
        }
    }

    /** Добавляет строку в журнал ядра, удерживая его размер ограниченным. */
    private fun writeDebugMessage(message: String) {
        // The size check and the add run under one lock so two writers can't both trim. The
        // journal holds at most 81 entries here.
        synchronized(coreLogs) {
            if (coreLogs.size > 80) coreLogs.removeAt(0)
            coreLogs.add(message)
        }
    }

    private fun createNotificationChannel() {
        ensureChannel(this)
    }

    private fun buildNotification(): Notification = buildStatusNotification(this)

    private fun updateNotification() {
        // Re-posts under the foreground notification's ID, which replaces it in place, then pushes
        // state to the tile.
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.notify(NOTIFICATION_ID, buildStatusNotification(this))
        VpnTileService.pushStateIfChanged(this)
    }
}
