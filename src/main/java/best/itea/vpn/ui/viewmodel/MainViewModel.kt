/*
 * Android view model that ties subscription loading, node probing, failover decisions and VPN
 * start and stop to the UI. At init it restores the cached signed config and profile under
 * subscriptionMutex, then selects a node, evaluates network state and probes nodes. It then
 * completes startupRestore and reloads the subscription when the cache is empty, stale or for
 * another key. Probes run under probeMutex and feed FailoverController.evaluateNetworkState and
 * then recalculateSmartTarget. That picks the smart, AI and YouTube targets and, while the tunnel
 * is live, calls startVpnWithCurrentState, which restarts only when the built config differs from
 * SmartSession.appliedConfigJson. Tile connects must go through prepareConnectFromTile, which
 * waits for the restore.
 */
package best.itea.vpn.ui.viewmodel

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import best.itea.vpn.core.config.ConfigBuilder
import best.itea.vpn.core.diagnostics.BsProbeManager
import best.itea.vpn.core.failover.SmartFailoverEngine
import best.itea.vpn.core.failover.SmartSession
import best.itea.vpn.core.model.NetworkType
import best.itea.vpn.core.model.RemoteClientConfig
import best.itea.vpn.core.model.RoutingMode
import best.itea.vpn.core.model.ServerNode
import best.itea.vpn.core.model.SmartTrafficMode
import best.itea.vpn.core.model.VpnState
import best.itea.vpn.core.network.FailoverController
import best.itea.vpn.core.network.NetworkWatcher
import best.itea.vpn.core.network.PingEngine
import best.itea.vpn.core.service.LastAppliedConfig
import best.itea.vpn.core.service.LastAppliedConfigStore
import best.itea.vpn.core.service.TeaVpnService
import best.itea.vpn.core.service.TileConnectRequests
import best.itea.vpn.core.service.TileVersionGate
import best.itea.vpn.data.SubscriptionLoader
import best.itea.vpn.data.PreferencesManager
import best.itea.vpn.data.SubscriptionRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /** null — значение берётся из PreferencesManager; иначе — выбор, сделанный через setAutoBs. */
    @Volatile
    private var autoBsOverride: Boolean? = null

    /**
     * Time of the last BS probe start, in SystemClock.elapsedRealtime milliseconds, used only by
     * the 45-minute gate in runBsDiagnostics. The value 0 means no probe has started yet.
     */
    private var lastBsProbeTimestampMs = 0L

    @Volatile
    private var lastPingTimestampMs = 0L

    @Volatile
    private var userRequestedKey: String? = null

    /**
     * Completed exactly once, after the cached profile is restored and the first probe has run. It
     * completes before the optional background reload starts. prepareConnectFromTile and
     * runBsDiagnostics await it so they do not act on an empty node list at cold start.
     */
    private val startupRestore = CompletableDeferred<Unit>()

    /** Сериализует загрузку и восстановление подписки. */
    private val subscriptionMutex = Mutex()

    /**
     * Shown when the subscription has nodes but none pass ConfigBuilder.isNodeUsable, both on
     * connect attempts and when a live tunnel is stopped for that reason.
     */
    private val noUsableNodesMessage = "В подписке нет доступных серверов. Обновите подписку или напишите в поддержку."

    internal val preferences = PreferencesManager(application)
    internal val repository = SubscriptionRepository.getInstance(application)
    private val networkWatcher = NetworkWatcher(application)
    internal val failoverController = FailoverController()
    /**
     * Serializes probeNodesAndDetectBs and the auto-BS-off branch of setAutoBs, so failover state
     * and the smart target are never recomputed by two of them at once.
     */
    private val probeMutex = Mutex()

    /**
     * Compared against the remote config's allow and update rules in evaluateVersionPolicy.
     */
    val installedVersion = "1.4.23"

    val remoteConfig = repository.remoteConfig
    private val _isVersionAllowed = MutableStateFlow(true)
    val isVersionAllowed = _isVersionAllowed.asStateFlow()
    private val _isUpdateAvailable = MutableStateFlow(false)
    val isUpdateAvailable = _isUpdateAvailable.asStateFlow()
    
    val vpnState = TeaVpnService.vpnState
    val connectedDuration = TeaVpnService.connectedDurationSeconds
    val networkType = networkWatcher.currentNetworkType
    
    val isBsActive = failoverController.isBsActive
    val failoverReason = failoverController.failoverReason
    
    /**
     * Collected eagerly, so .value is readable synchronously from connect paths. Until the
     * preferences emit, readers see these defaults: a blank URL, AUTO_FAILOVER, direct RU routing
     * on and auto BS on.
     */
    val subscriptionUrl = preferences.subscriptionUrl.stateIn(
        viewModelScope, SharingStarted.Eagerly, ""
    )
    val routingMode = preferences.routingMode.stateIn(
        viewModelScope, SharingStarted.Eagerly, RoutingMode.AUTO_FAILOVER
    )
    val directRuEnabled = preferences.directRuRouting.stateIn(
        viewModelScope, SharingStarted.Eagerly, true
    )
    val autoBsEnabled = preferences.autoBsFailover.stateIn(
        viewModelScope, SharingStarted.Eagerly, true
    )
    
    val profile = repository.profile
    
    /**
     * Node used in MANUAL mode. It is restored from the saved selectedNodeId and replaced through
     * pickDefaultManualNode whenever that id is missing from a fresh node list.
     */
    internal val _selectedNode = MutableStateFlow<ServerNode?>(null)
    val selectedNode = _selectedNode.asStateFlow()
    
    // Текущая цель умного соединения
    internal val _activeSmartNode = MutableStateFlow<ServerNode?>(null)
    val activeSmartNode = _activeSmartNode.asStateFlow()
    /**
     * The AI and YouTube targets follow SmartSession's remembered ids outside BS mode; in BS mode
     * both equal the smart target.
     */
    internal val _activeYoutubeNode = MutableStateFlow<ServerNode?>(null)
    val activeYoutubeNode = _activeYoutubeNode.asStateFlow()
    internal val _activeAiNode = MutableStateFlow<ServerNode?>(null)
    val activeAiNode = _activeAiNode.asStateFlow()
    
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()
    val serviceError = TeaVpnService.lastErrorMessage
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()
    
    private val _isPinging = MutableStateFlow(false)
    val isPinging = _isPinging.asStateFlow()
    
    init {
        // Every connectivity change triggers a fresh probe, but only once a profile with nodes
        // exists.
        networkWatcher.startListening {
            onNetworkChanged()
        }
        
        viewModelScope.launch {
            // Every remote config emission re-evaluates version policy. This can stop a live
            // tunnel when the installed version becomes disallowed.
            repository.remoteConfig.collect { cfg ->
                evaluateVersionPolicy(cfg)
            }
        }
        viewModelScope.launch {
            // Signed subscription records and signed config snapshots are persisted as they
            // arrive, so the restore block at the next start can hand them back to the repository.
            repository.signedSubscriptionRecord.collect { record ->
                if (record != null) {
                    preferences.saveSignedSubscription(record)
                }
            }
        }
        viewModelScope.launch {
            repository.signedConfigSnapshot.collect { snapshot ->
                if (snapshot != null) {
                    preferences.saveSignedRemoteConfig(snapshot.envelope, snapshot.signedAt)
                }
            }
        }
        
        // Восстановление подписанного конфига и подписки при старте.
        viewModelScope.launch {
            // The cached signed config is restored first, so its controlUrls and version policy
            // are known before the stored key is canonicalised below. The fresh config fetch runs
            // in a child coroutine and does not delay the restore.
            val cached = preferences.loadCachedSignedConfig()
            repository.restoreSignedRemoteConfig(cached.envelope, cached.signedAt)
            evaluateVersionPolicy(remoteConfig.value)

            launch { repository.fetchRemoteClientConfig() }

            val signed = preferences.loadSignedSubscription()
            // Restoring under subscriptionMutex orders it with loadSubscription. If the user
            // already asked for a key, the cached profile is skipped (null), so a user load cannot
            // be overwritten by stale cache.
            val restoredCached = subscriptionMutex.withLock {
                if (userRequestedKey != null) null
                else {
                    val cachedProfile = preferences.cachedProfile.first()
                    if (repository.restoreSignedProfile(signed, cachedProfile)) {
                        profile.value
                    } else {
                        null
                    }
                }
            }
            val savedUrl = subscriptionMutex.withLock {
                val stored = preferences.subscriptionUrl.first()
                // The stored value is reduced to its key with controlUrls, falling back to the
                // trimmed text. For example, " abc " that yields no extracted key becomes "abc"
                // and is written back, but only when no user key is pending. The user key wins
                // over the canonical value.
                val canonical = SubscriptionRepository.extractSubscriptionKey(stored, remoteConfig.value.controlUrls)
                    ?: stored.trim()
                if (userRequestedKey == null && canonical.isNotBlank() && canonical != stored) {
                    preferences.setSubscriptionUrl(canonical)
                }
                userRequestedKey ?: canonical
            }
            val selectedId = preferences.selectedNodeId.first()

            // With no restored nodes, only the shade notification is refreshed. Otherwise the
            // saved selection is restored and BS state, service status and the smart target are
            // brought up to date before the first probe.
            if (restoredCached?.nodes.isNullOrEmpty()) {
                TeaVpnService.refreshShadeNotification(getApplication())
            } else {
                val nodes = profile.value.nodes
                _selectedNode.value = nodes.find { it.id == selectedId }
                    ?: pickDefaultManualNode(nodes)

                // When the service already reports a connected tunnel with BS active, the
                // controller is put back into BS mode before network evaluation, so the choice is
                // made with the state the tunnel really uses.
                if (vpnState.value == VpnState.CONNECTED && TeaVpnService.isBsActive.value) {
                    failoverController.restoreBsState(true)
                }

                val isCellular = networkType.value == NetworkType.CELLULAR
                val autoBs = autoBsAllowed()
                val shouldUseBs = failoverController.evaluateNetworkState(
                    nodes = nodes,
                    isCellular = isCellular,
                    autoBsEnabled = autoBs,
                )
                TeaVpnService.updateStatusFromApp(
                    getApplication(),
                    shouldUseBs || remoteConfig.value.forceBsGlobally,
                    profile.value.usedTrafficBytes,
                )

                TeaVpnService.refreshShadeNotification(getApplication())
                recalculateSmartTarget()
                // The first probe finishes before startupRestore completes, so a tile connect at
                // cold start sees probed scores.
                probeNodesAndDetectBs()
            }

            startupRestore.complete(Unit)
            
            // The refresh interval is at least 300 s. For example, a configured 60 s becomes 300
            // 000 ms, and a cache whose lastUpdated is older than that counts as stale.
            val refreshMs = remoteConfig.value.subscriptionRefreshIntervalSec.coerceAtLeast(300L) * 1000L
            val staleCache = restoredCached != null &&
                (System.currentTimeMillis() - restoredCached.lastUpdated >= refreshMs)
            // The cached profile's URL is normalised the same way as savedUrl, so urlChanged
            // compares keys, not raw text.
            val cachedKey = restoredCached?.url?.let {
                SubscriptionRepository.extractSubscriptionKey(it, remoteConfig.value.controlUrls) ?: it
            }.orEmpty()
            val urlChanged = savedUrl.isNotBlank() &&
                restoredCached != null &&
                restoredCached.nodes.isNotEmpty() &&
                cachedKey != savedUrl

            // The reload runs when a key exists, no user key is pending, and the cache is missing,
            // empty, stale or for another key. It is silent when cached nodes exist, so a failed
            // refresh shows no error over a working list.
            if (savedUrl.isNotBlank() &&
                (restoredCached == null || restoredCached.nodes.isEmpty() || staleCache || urlChanged) &&
                userRequestedKey == null
            ) {
                loadSubscription(savedUrl, silent = restoredCached?.nodes?.isNotEmpty() == true, fromUser = false)
            }
        }
        
        // Watchdog пингов и failover.
        viewModelScope.launch {
            // The interval is clamped to 8–120 s, so 5 gives 8 000 ms and 300 gives 120 000 ms. It
            // is re-read on each pass, so remote changes apply without a restart. Probes run here
            // only while disconnected in AUTO_FAILOVER with nodes present.
            delay(remoteConfig.value.watchdogIntervalSec.coerceIn(8L, 120L) * 1000L)
            while (true) {
                if (vpnState.value != VpnState.CONNECTED &&
                    routingMode.value == RoutingMode.AUTO_FAILOVER &&
                    profile.value.nodes.isNotEmpty()
                ) {
                    probeNodesAndDetectBs()
                }
                delay(remoteConfig.value.watchdogIntervalSec.coerceIn(8L, 120L) * 1000L)
            }
        }
        
        // Подхватываем первичный выбор от SmartFailoverEngine, чтобы UI показал нод заранее
        viewModelScope.launch {
            // These collectors copy the engine's current smart, YouTube and AI choices into this
            // view model's flows, so the UI shows targets even before recalculateSmartTarget runs.
            SmartFailoverEngine.activeSmartNode.collect { node ->
                _activeSmartNode.value = node
            }
        }
        
        viewModelScope.launch {
            SmartFailoverEngine.activeYoutubeNode.collect { node ->
                _activeYoutubeNode.value = node
            }
        }
        
        viewModelScope.launch {
            SmartFailoverEngine.activeAiNode.collect { node ->
                _activeAiNode.value = node
            }
        }
        
        viewModelScope.launch {
            // Each change of the controller's BS flag is pushed to the service status.
            // forceBsGlobally keeps the reported state on regardless of the flag.
            failoverController.isBsActive.collect { active ->
                TeaVpnService.updateStatusFromApp(
                    getApplication(),
                    active || remoteConfig.value.forceBsGlobally,
                    profile.value.usedTrafficBytes,
                )
            }
        }
        
        // Зеркалим isBsActive из TeaVpnService
        viewModelScope.launch {
            // An active flag from the service restores BS mode in the controller. An inactive one
            // clears it only when BS is not forced globally, because the forced mode must stay on.
            TeaVpnService.isBsActive.collect { active ->
                if (active) {
                    failoverController.restoreBsState(true)
                } else if (!remoteConfig.value.forceBsGlobally) {
                    failoverController.forceBsMode(false)
                }
            }
        }
        
        // Catalog sync после подключения.
        viewModelScope.launch { vpnState.collect(CatalogSyncOnConnectCollector(Ref.BooleanRef(), this@MainViewModel)) }

        // Первое значение vpnState пропускается, дальше статус обновляется при подключении и отключении.
        viewModelScope.launch {
            // StateFlow replays its current value on collect. Skipping that first value means
            // status is pushed only on real transitions to CONNECTED or DISCONNECTED; the restore
            // block already sends the initial status.
            var initialStateSeen = false
            vpnState.collect { state ->
                if (!initialStateSeen) {
                    initialStateSeen = true
                    return@collect
                }
                if (state == VpnState.CONNECTED || state == VpnState.DISCONNECTED) {
                    TeaVpnService.updateStatusFromApp(
                        getApplication(),
                        isBsActive.value || remoteConfig.value.forceBsGlobally,
                        profile.value.usedTrafficBytes,
                    )
                }
            }
        }
    }

    /**
     * Tile requests come from the shared TileConnectRequests instance, so the tile and this view
     * model see the same pending request.
     */
    private val tileRequests = TileConnectRequests.shared
    val pendingTileConnect: StateFlow<TileConnectRequests.Request?> = tileRequests.pending

    /**
     * The in-memory override wins over the stored preference. setAutoBs sets it before its
     * preference write runs, so a probe launched right after the toggle already sees the new
     * value.
     */
    private suspend fun autoBsAllowed(): Boolean =
        autoBsOverride ?: preferences.autoBsFailover.first()

    fun setErrorMessage(message: String?) {
        _errorMessage.value = message
    }

    /**
     * Besides publishing both flags, this updates the tile gate. A disallowed version also drops
     * the persisted last config, and stops the tunnel when it is CONNECTED or CONNECTING.
     */
    internal fun evaluateVersionPolicy(cfg: RemoteClientConfig) {
        val versionAllowed = cfg.isVersionAllowed(installedVersion)
        val updateAvailable = cfg.isUpdateAvailable(installedVersion)
        _isVersionAllowed.value = versionAllowed
        _isUpdateAvailable.value = updateAvailable
        TileVersionGate.update(versionAllowed)
        if (!versionAllowed) {
            forgetLastAppliedConfig()
        }
        if (!versionAllowed &&
            (vpnState.value == VpnState.CONNECTED || vpnState.value == VpnState.CONNECTING)
        ) {
            TeaVpnService.stopVpn(getApplication())
        }
    }
    
    /** Догружает каталог, если репозиторий требует синхронизации. */
    internal fun syncCatalogIfNeeded() {
        // A sync happens only when the repository flags it, no load is showing progress, and a key
        // exists, taken from preferences first and then from the profile URL. It always loads
        // silently and not as a user request.
        if (!repository.needsCatalogSync.value) return
        if (_isLoading.value) return
        val key = subscriptionUrl.value.ifBlank { profile.value.url }
        if (key.isBlank()) return
        loadSubscription(key, silent = true, fromUser = false)
    }
    
    internal fun pickDefaultManualNode(nodes: List<ServerNode>): ServerNode? {
        // Three tiers are tried in turn. The first is the lowest GENERAL effective score among
        // visible, non-BS, non-generic nodes. The second is the first visible non-BS node, and the
        // third is the first visible node. For example, [BS node, "Auto EU"] yields "Auto EU" from
        // the second tier. The result is null for an empty or all-hidden list.
        return nodes
            .filter { !it.isBs() && !it.serverHidden && !isGenericAutoNode(it) }
            .minByOrNull { FailoverController.effectiveScoreForMode(it, SmartTrafficMode.GENERAL) }
            ?: nodes.firstOrNull { !it.isBs() && !it.serverHidden }
            ?: nodes.firstOrNull { !it.serverHidden }
    }

    private fun isGenericAutoNode(node: ServerNode): Boolean {
        // Matching is by case-insensitive substring on the display name, so any name containing
        // one of these fragments counts as generic.
        val name = node.name.lowercase()
        return "автовыбор" in name || "smart connect" in name || "auto" in name
    }
    
    fun clearError() {
        _errorMessage.value = null
    }
    
    private fun onNetworkChanged() {
        // This is called from the network watcher's callback and moves the work into
        // viewModelScope.
        viewModelScope.launch {
            if (profile.value.nodes.isNotEmpty()) {
                probeNodesAndDetectBs()
            }
        }
    }

    /**
     * Only nodes that pass ConfigBuilder.isNodeUsable are used for target choice and config
     * building; all other nodes are ignored here.
     */
    private fun usableNodes(nodes: List<ServerNode>): List<ServerNode> =
        nodes.filter { ConfigBuilder.isNodeUsable(it) }
    
    internal fun recalculateSmartTarget() {
        val allNodes = profile.value.nodes
        // An empty profile leaves every target unchanged. A profile whose nodes are all unusable
        // clears the targets, forgets the last config and stops a live tunnel.
        if (allNodes.isEmpty()) return
        val nodes = usableNodes(allNodes)

        if (nodes.isEmpty()) {
            _activeSmartNode.value = null
            _activeYoutubeNode.value = null
            _activeAiNode.value = null
            SmartFailoverEngine.setActiveSmartNode(null)
            forgetLastAppliedConfig()
            stopTunnelIfNoUsableNodes()
            return
        }

        val cfg = remoteConfig.value
        val isBsNow = isBsActive.value || cfg.forceBsGlobally
        val hysteresisGap = cfg.switchHysteresisScore
        // The tunnel counts as locked while it is CONNECTED or CONNECTING. Its negation is passed
        // to each hold or hysteresis chooser as the last flag.
        val tunnelLocked = vpnState.value == VpnState.CONNECTED ||
            vpnState.value == VpnState.CONNECTING

        // The lookup searches usable nodes only, so a remembered id of a node that is now unusable
        // yields null and the chooser gets no current node.
        fun byId(id: String?): ServerNode? = id?.let { target -> nodes.find { it.id == target } }

        // When this view model has no target yet, the primary id kept in SmartSession serves as
        // the current node for hysteresis.
        val currentTarget = _activeSmartNode.value?.id ?: SmartSession.primaryNodeId
        val targetNode = FailoverController.choosePrimaryWithHysteresis(
            byId(currentTarget),
            FailoverController.selectTargetSmartNode(nodes, isBsNow),
            isBsNow,
            hysteresisGap,
            !tunnelLocked,
        )
        _activeSmartNode.value = targetNode
        SmartFailoverEngine.setActiveSmartNode(targetNode)

        if (!isBsNow) {
            val now = System.currentTimeMillis()
            val aiNode = FailoverController.chooseAiWithHold(
                byId(SmartSession.aiNodeId),
                FailoverController.pickBestAiNode(nodes),
                hysteresisGap,
                cfg.aiHoldDurationSec,
                SmartSession.aiNodeSelectedAtMs,
                !tunnelLocked,
                now,
            )
            // The selection time is reset only when the chosen id changes, so the hold duration
            // keeps counting from the first time that node was picked.
            if (aiNode?.id != SmartSession.aiNodeId) {
                SmartSession.aiNodeId = aiNode?.id
                SmartSession.aiNodeSelectedAtMs = now
            }
            _activeAiNode.value = aiNode
            val ytNode = FailoverController.chooseYoutubeWithHold(
                byId(SmartSession.youtubeNodeId),
                FailoverController.pickBestYoutubeNode(nodes),
                hysteresisGap,
                cfg.youtubeHoldDurationSec,
                SmartSession.youtubeNodeSelectedAtMs,
                !tunnelLocked,
                now,
            )
            if (ytNode?.id != SmartSession.youtubeNodeId) {
                SmartSession.youtubeNodeId = ytNode?.id
                SmartSession.youtubeNodeSelectedAtMs = now
            }
            _activeYoutubeNode.value = ytNode
        } else {
            // In BS mode, AI and YouTube traffic follow the primary target, and SmartSession's AI
            // and YouTube ids are left as they were.
            _activeAiNode.value = targetNode
            _activeYoutubeNode.value = targetNode
        }
        
        // While the tunnel is live, the new targets are applied through startVpnWithCurrentState,
        // which restarts the service only if the built config differs.
        if (vpnState.value == VpnState.CONNECTED ||
            vpnState.value == VpnState.CONNECTING
        ) {
            startVpnWithCurrentState(routingMode.value, null)
        }
    }

    /**
     * The tunnel is stopped only while live. appliedConfigJson is cleared so the next start is not
     * skipped as unchanged, and the no-usable-nodes message is shown.
     */
    private fun stopTunnelIfNoUsableNodes() {
        if (vpnState.value == VpnState.CONNECTED ||
            vpnState.value == VpnState.CONNECTING
        ) {
            TeaVpnService.stopVpn(getApplication())
            SmartSession.appliedConfigJson = null
            _errorMessage.value = noUsableNodesMessage
        }
    }
    
    private suspend fun probeNodesAndDetectBs() {
        // Callers may hit this concurrently from the watchdog, network changes and connect. The
        // mutex queues them, and isPinging stays true for each run, reset in finally.
        if (profile.value.nodes.isEmpty()) return
        probeMutex.withLock {
            _isPinging.value = true
            try {
                val cfg = remoteConfig.value
                // Pings the nodes and runs the canary check in parallel.
                val whitelisted = whitelistActive(cfg)

                // The timestamp is taken before evaluation, so connectVpn's 12 s freshness window
                // counts from the start of this probe.
                lastPingTimestampMs = System.currentTimeMillis()

                val probeState = profile.value
                if (probeState.nodes.isNotEmpty()) {
                    preferences.saveCachedProfile(probeState)
                    val selId = _selectedNode.value?.id
                    // When the selected node vanished from the list, the fallback is persisted. In
                    // MANUAL mode with a connected tunnel, the tunnel is restarted on that
                    // fallback.
                    if (selId != null && probeState.nodes.none { it.id == selId }) {
                        val fallback = pickDefaultManualNode(probeState.nodes)
                        _selectedNode.value = fallback
                        preferences.setSelectedNodeId(fallback?.id)
                        if (routingMode.value == RoutingMode.MANUAL &&
                            vpnState.value == VpnState.CONNECTED &&
                            fallback != null
                        ) {
                            startVpnWithCurrentState(RoutingMode.MANUAL, fallback)
                        }
                    }
                    val isCellular = networkType.value == NetworkType.CELLULAR
                    val shouldUseBs = failoverController.evaluateNetworkState(
                        nodes = probeState.nodes,
                        isCellular = isCellular,
                        carrierWhitelistDetected = whitelisted,
                        autoBsEnabled = autoBsAllowed(),
                    )
                    TeaVpnService.updateStatusFromApp(
                        getApplication(),
                        shouldUseBs || cfg.forceBsGlobally,
                        probeState.usedTrafficBytes,
                    )
                    recalculateSmartTarget()
                }
                
                // Catalog sync and, on cellular only, BS diagnostics follow every probe.
                // Diagnostics are rate-limited by runBsDiagnostics' 45-minute gate.
                syncCatalogIfNeeded()
                if (networkType.value == NetworkType.CELLULAR) {
                    runBsDiagnostics(false)
                }
            } finally {
                _isPinging.value = false
            }
        }
    }
    
    fun loadSubscription(urlOrKey: String, silent: Boolean = false, fromUser: Boolean = true) {
        // Key validation happens synchronously before any coroutine starts. An invalid link shows
        // an error unless the call is silent, and nothing is saved.
        val trimmed = urlOrKey.trim()
        if (trimmed.isBlank()) return
        val cleanKey = SubscriptionRepository.extractSubscriptionKey(trimmed, remoteConfig.value.controlUrls)
            ?: run {
                if (!silent) _errorMessage.value =
                    "Неверная ссылка. Вставьте корректную ссылку на подписку Sample Connect из Telegram-бота @sample_connect_bot."
                return
            }

        // A user request is recorded before launch. Loads already queued on subscriptionMutex for
        // another key, and the startup restore, see it and yield.
        if (fromUser) {
            userRequestedKey = cleanKey
        }

        viewModelScope.launch {
            subscriptionMutex.withLock {
                val pendingKey = userRequestedKey
                // A load whose key differs from the pending user key returns without loading, so
                // only the user's latest key is fetched.
                if (pendingKey != null && pendingKey != cleanKey) {
                    return@launch
                }
                if (!silent) {
                    _isLoading.value = true
                }
                _errorMessage.value = null

                // The previous key is compared in canonical form. Switching to another
                // subscription forgets the persisted last config so it is not reused.
                val prevKey = preferences.subscriptionUrl.first()
                    .let { SubscriptionRepository.extractSubscriptionKey(it, remoteConfig.value.controlUrls) ?: it.trim() }
                if (prevKey != cleanKey) {
                    forgetLastAppliedConfig()
                }

                preferences.setSubscriptionUrl(cleanKey)
                // SubscriptionLoader runs on Dispatchers.IO and returns a Result of the node list.
                // isLoading is cleared in both outcomes, even though it was set only when not
                // silent.
                val result = withContext(Dispatchers.IO) { SubscriptionLoader(cleanKey, repository)() }
                _isLoading.value = false
                result
                    .onSuccess { nodes ->
                        lastPingTimestampMs = System.currentTimeMillis()
                        val loaded = profile.value
                        preferences.saveCachedProfile(loaded)
                        
                        // The existing selection survives a reload when its id is still present;
                        // otherwise the default manual node takes over.
                        val selId = _selectedNode.value?.id
                        val selectedNode = nodes.find { it.id == selId }
                        _selectedNode.value = selectedNode
                            ?: pickDefaultManualNode(nodes)
                        
                        val cfg = remoteConfig.value
                        // This path asks PingEngine directly whether the carrier whitelist is
                        // active, instead of running the full probe.
                        val isWhitelisted = PingEngine.isCarrierWhitelistActive(getApplication(), cfg)
                        val isCellular = networkType.value == NetworkType.CELLULAR
                        val autoBs = autoBsAllowed()
                        val shouldUseBs = failoverController.evaluateNetworkState(
                            nodes = nodes,
                            isCellular = isCellular,
                            carrierWhitelistDetected = isWhitelisted,
                            autoBsEnabled = autoBs,
                        )
                        TeaVpnService.updateStatusFromApp(
                            getApplication(),
                            shouldUseBs || cfg.forceBsGlobally,
                            loaded.usedTrafficBytes,
                        )
                        
                        recalculateSmartTarget()
                    }.onFailure { error ->
                        if (profile.value.nodes.isNotEmpty()) {
                            // A failed silent load (startup restore, catalog sync) probes
                            // nothing: the probe would start the same sync once more.
                            if (!silent) probeNodesAndDetectBs()
                        } else if (!silent) {
                            _errorMessage.value = error.message ?: "Ошибка загрузки подписки"
                        }
                    }
            }
        }
    }
    
    fun refreshSubscription() {
        // The config fetch runs on its own and does not wait for the subscription load. With a
        // blank key, only the config is refreshed.
        val key = subscriptionUrl.value.ifBlank { profile.value.url }
        viewModelScope.launch {
            repository.fetchRemoteClientConfig()
        }
        if (key.isNotBlank()) {
            loadSubscription(key, silent = false)
        }
    }
    
    fun refreshPings() {
        viewModelScope.launch {
            probeNodesAndDetectBs()
        }
    }
    
    fun setSmartConnect(enabled: Boolean) {
        // A pending tile connect is cancelled so it cannot override this choice. The tunnel is
        // restarted only when CONNECTED, not while CONNECTING.
        cancelTileConnect()
        viewModelScope.launch {
            val mode = if (enabled) RoutingMode.AUTO_FAILOVER else RoutingMode.MANUAL
            preferences.setRoutingMode(mode)
            if (enabled) {
                recalculateSmartTarget()
            }
            
            if (vpnState.value == VpnState.CONNECTED) {
                connectVpn(mode)
            }
        }
    }
    
    fun selectAutoMode() {
        setSmartConnect(true)
    }
    
    fun selectNode(node: ServerNode) {
        // The selection is published at once for the UI, then persisted, and the mode is switched
        // to MANUAL. A connected tunnel moves to this node.
        cancelTileConnect()
        _selectedNode.value = node
        viewModelScope.launch {
            preferences.setSelectedNodeId(node.id)
            preferences.setRoutingMode(RoutingMode.MANUAL)
            
            if (vpnState.value == VpnState.CONNECTED) {
                connectVpn(RoutingMode.MANUAL, node)
            }
        }
    }
    
    fun toggleVpn() {
        cancelTileConnect()
        // RECONNECTING is ignored, so a toggle during a reconnect has no effect.
        when (vpnState.value) {
            VpnState.CONNECTED, VpnState.CONNECTING -> {
                TeaVpnService.stopVpn(getApplication())
            }
            VpnState.DISCONNECTED, VpnState.ERROR -> {
                connectVpn()
            }
            VpnState.RECONNECTING -> { }
        }
    }
    
    internal fun connectVpn(mode: RoutingMode? = null, node: ServerNode? = null) {
        // Checks run in order: version, any nodes, any usable nodes. Each failure sets its own
        // message and returns without touching the tunnel.
        if (!_isVersionAllowed.value) {
            _errorMessage.value = remoteConfig.value.forceUpdateMessage
            return
        }
        val nodes = profile.value.nodes
        if (nodes.isEmpty()) {
            _errorMessage.value = "Введите ключ подписки перед подключением"
            return
        }
        if (usableNodes(nodes).isEmpty()) {
            _errorMessage.value = noUsableNodesMessage
            return
        }
        _errorMessage.value = null
        
        val targetMode = mode ?: routingMode.value
        
        // In AUTO_FAILOVER, a probe older than 12 s or one still running leads to a fresh probe
        // first, then a start. For example, a probe 15 s ago gives 15 000 > 12 000, so the probe
        // runs before connecting. Otherwise the target is recalculated and the start is immediate.
        if (targetMode == RoutingMode.AUTO_FAILOVER) {
            val probeTtlMs = 12_000L
            if (System.currentTimeMillis() - lastPingTimestampMs > probeTtlMs || _isPinging.value) {
                viewModelScope.launch {
                    probeNodesAndDetectBs()
                    startVpnWithCurrentState(RoutingMode.AUTO_FAILOVER, null)
                }
                return
            }
            recalculateSmartTarget()
        }
        
        startVpnWithCurrentState(targetMode, node)
    }
    
    private fun startVpnWithCurrentState(mode: RoutingMode? = null, manualNode: ServerNode? = null) {
        // This works only on usable nodes and stops a live tunnel when none remain.
        if (!_isVersionAllowed.value) return

        val allNodes = profile.value.nodes
        val nodes = usableNodes(allNodes)
        if (nodes.isEmpty()) {
            forgetLastAppliedConfig()
            stopTunnelIfNoUsableNodes()
            return
        }
        val isBs = isBsActive.value || remoteConfig.value.forceBsGlobally
        val targetMode = mode ?: routingMode.value
        
        // AUTO_FAILOVER uses the current smart target or a fresh selection. Other modes use the
        // explicit node, then the selected one, then the default manual node.
        val targetNode = when (targetMode) {
            RoutingMode.AUTO_FAILOVER -> {
                _activeSmartNode.value ?: FailoverController.selectTargetSmartNode(nodes, isBs)
            }
            else -> manualNode ?: _selectedNode.value ?: pickDefaultManualNode(nodes)
        }
        
        val configStr = ConfigBuilder.buildConfig(
            nodes,
            targetNode?.id,
            targetMode,
            directRuEnabled.value,
            isBs,
            SmartSession.aiNodeId,
            SmartSession.youtubeNodeId,
            SmartSession.contentNodeId,
        )
        
        val label = when (targetMode) {
            RoutingMode.AUTO_FAILOVER -> "Умное соединение • ${targetNode?.name ?: (if (isBs) "БС" else "Авто")}"
            else -> targetNode?.name ?: "Умное соединение"
        }
        
        val isVpnLive = vpnState.value == VpnState.CONNECTED || vpnState.value == VpnState.CONNECTING
        // Переподключение только если конфиг изменился.
        val configChanged = configStr != SmartSession.appliedConfigJson
        
        // A start is issued when the tunnel is down or the config changed. An unchanged live
        // config is only re-persisted, at most once per LAST_CONFIG_REFRESH_MS.
        if (!isVpnLive || configChanged) {
            SmartSession.appliedConfigJson = configStr
            persistLastAppliedConfig(configStr, label, isBs)
            TeaVpnService.startVpn(getApplication(), configStr, label, isBs)
        } else if (System.currentTimeMillis() - SmartSession.lastPersistedAtMs > LAST_CONFIG_REFRESH_MS) {
            persistLastAppliedConfig(configStr, label, isBs)
        }
    }

    private fun persistLastAppliedConfig(configJson: String, nodeLabel: String, bsActive: Boolean) {
        // The same time is stored in SmartSession, so the refresh check in
        // startVpnWithCurrentState measures from the last save. The write itself is asynchronous.
        val now = System.currentTimeMillis()
        SmartSession.lastPersistedAtMs = now
        LastAppliedConfigStore.saveAsync(
            getApplication(),
            LastAppliedConfig(configJson, nodeLabel, bsActive, now),
        )
    }

    private fun forgetLastAppliedConfig() {
        // A zero timestamp makes the next unchanged-config start persist again, since now − 0
        // exceeds a day.
        SmartSession.lastPersistedAtMs = 0L
        LastAppliedConfigStore.clearAsync(getApplication())
    }

    /**
     * These are thin wrappers over the shared TileConnectRequests. User actions call
     * cancelTileConnect so a queued tile connect does not override them.
     */
    fun requestTileConnect() { tileRequests.issue() }

    fun isTileConnectCurrent(id: Long): Boolean = tileRequests.isCurrent(id)

    fun claimTileConnect(id: Long): Boolean = tileRequests.claim(id)

    fun cancelTileConnect() { tileRequests.cancel() }

    /** Проверка перед подключением с плитки: версия и наличие пригодных серверов. */
    suspend fun prepareConnectFromTile(): Boolean {
        // This waits for the startup restore first. With nodes missing but a URL saved, it waits
        // up to 10 s for the profile to gain nodes; on timeout it falls through to the empty-node
        // error.
        startupRestore.await()
        if (vpnState.value == VpnState.CONNECTED || vpnState.value == VpnState.CONNECTING) {
            return false
        }
        if (!_isVersionAllowed.value) {
            _errorMessage.value = remoteConfig.value.forceUpdateMessage
            return false
        }
        if (profile.value.nodes.isEmpty() && subscriptionUrl.value.isNotBlank()) {
            withTimeoutOrNull(10_000L) {
                profile.first { it.nodes.isNotEmpty() }
            }
        }
        val nodes = profile.value.nodes
        if (nodes.isEmpty()) {
            _errorMessage.value = "Введите ключ подписки перед подключением"
            return false
        }
        if (usableNodes(nodes).isEmpty()) {
            _errorMessage.value = noUsableNodesMessage
            return false
        }
        return true
    }
    
    private fun reconnectVpn() {
        // The reconnect goes through connectVpn with the stored mode, so a changed config triggers
        // a restart while an unchanged one does nothing.
        connectVpn()
    }
    
    fun setDirectRu(enabled: Boolean) {
        viewModelScope.launch {
            // The preference is written before reconnecting, so the rebuilt config can pick up the
            // new direct-RU setting.
            preferences.setDirectRuRouting(enabled)
            if (vpnState.value == VpnState.CONNECTED) {
                reconnectVpn()
            }
        }
    }
    
    fun setAutoBs(enabled: Boolean) {
        // The override is set synchronously, before the preference write, so autoBsAllowed sees
        // the choice at once.
        autoBsOverride = enabled
        viewModelScope.launch {
            preferences.setAutoBsFailover(enabled)
            if (enabled) {
                probeNodesAndDetectBs()
            } else {
                // Turning auto BS off runs under probeMutex so it does not interleave with a
                // running probe. BS is cleared unless forced globally, then status and targets are
                // refreshed.
                probeMutex.withLock {
                    // Принудительный глобальный режим БС выключением toggle не сбрасывается.
                    if (!remoteConfig.value.forceBsGlobally) {
                        failoverController.forceBsMode(false)
                    }
                    TeaVpnService.updateStatusFromApp(
                        getApplication(),
                        isBsActive.value || remoteConfig.value.forceBsGlobally,
                        profile.value.usedTrafficBytes,
                    )
                    recalculateSmartTarget()
                }
            }
        }
    }
    
    /** Диагностика БС; без force запускается не чаще раза в 45 минут. */
    fun runBsDiagnostics(force: Boolean = false) {
        val nowMs = SystemClock.elapsedRealtime()
        // The gate uses elapsedRealtime, so wall-clock changes do not affect it. 2_700_000 ms is
        // 45 min. The timestamp is taken before the probe runs, so a failed probe still starts the
        // window. 0 means no probe has run yet, so the first one is never held back.
        if (!force && lastBsProbeTimestampMs != 0L && nowMs - lastBsProbeTimestampMs < 2_700_000L) return
        lastBsProbeTimestampMs = nowMs
        // The probe runs on Dispatchers.IO after the startup restore. Any Exception is dropped,
        // and the 45-minute window stays started.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A deep link at a cold start arrives before the cached nodes are restored.
                startupRestore.await()
                val app = getApplication<Application>()
                val nodes = profile.value.nodes
                if (nodes.isNotEmpty()) {
                    BsProbeManager.runProbe(app, nodes)
                }
            } catch (_: Exception) { }
        }
    }
    
    override fun onCleared() {
        super.onCleared()
        // The network callback is unregistered here, because its work launches into
        // viewModelScope, which is cancelled at this point.
        networkWatcher.stopListening()
    }

    private companion object {
        /**
         * This is 24 hours in milliseconds: the longest an unchanged live config goes without
         * re-persisting.
         */
        const val LAST_CONFIG_REFRESH_MS = 86_400_000L
    }
}
