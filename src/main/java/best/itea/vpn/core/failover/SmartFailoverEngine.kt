/*
 * Runs one auto-failover probe cycle for the smart connection. It first makes sure a node list
 * exists, restoring it from the local cache if needed. It then pings nodes and checks the carrier
 * whitelist in parallel, decides whether BS mode is on, and picks the primary, AI, YouTube and
 * content nodes with hysteresis and hold times. The picks live in SmartSession and the StateFlows.
 * The resulting config string is persisted when it changes or goes stale, and is returned with a
 * title and a changed flag.
 */
package best.itea.vpn.core.failover

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import best.itea.vpn.core.config.ConfigBuilder
import best.itea.vpn.core.model.RoutingMode
import best.itea.vpn.core.model.ServerNode
import best.itea.vpn.core.network.FailoverController
import best.itea.vpn.core.network.PingEngine
import best.itea.vpn.core.service.LastAppliedConfig
import best.itea.vpn.core.service.LastAppliedConfigStore
import best.itea.vpn.core.service.TeaVpnService
import best.itea.vpn.data.PreferencesManager
import best.itea.vpn.data.SubscriptionRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object SmartFailoverEngine {

    // Неизменный конфиг сохраняется повторно не реже раза в сутки
    private const val LAST_CONFIG_REFRESH_MS = 24 * 60 * 60 * 1000L

    /**
     * Serializes probe cycles: a second caller suspends until the running cycle finishes instead
     * of being dropped, so both run one after the other.
     */
    private val probeMutex = Mutex()
    /**
     * Keeps BS state across cycles; restoreBsState seeds it and evaluateNetworkState reads it on
     * each cycle.
     */
    private val failoverController = FailoverController()

    /**
     * True only while the locked section runs; the finally block resets it even on exceptions or
     * early returns.
     */
    private val _isPinging = MutableStateFlow(false)
    val isPinging: StateFlow<Boolean> = _isPinging.asStateFlow()

    private val _activeSmartNode = MutableStateFlow<ServerNode?>(null)
    val activeSmartNode: StateFlow<ServerNode?> = _activeSmartNode.asStateFlow()

    private val _activeYoutubeNode = MutableStateFlow<ServerNode?>(null)
    val activeYoutubeNode: StateFlow<ServerNode?> = _activeYoutubeNode.asStateFlow()

    private val _activeAiNode = MutableStateFlow<ServerNode?>(null)
    val activeAiNode: StateFlow<ServerNode?> = _activeAiNode.asStateFlow()

    /**
     * Keeps the flow and SmartSession.primaryNodeId in step. A null node also clears the AI and
     * YouTube flows, but the SmartSession service ids and their timestamps are left as they are.
     */
    fun setActiveSmartNode(node: ServerNode?) {
        _activeSmartNode.value = node
        SmartSession.primaryNodeId = node?.id
        if (node == null) {
            _activeYoutubeNode.value = null
            _activeAiNode.value = null
        }
    }

    /**
     * Hands a saved BS flag to the controller, so the next evaluateNetworkState call starts from
     * it.
     */
    fun restoreBsState(active: Boolean) {
        failoverController.restoreBsState(active)
    }

    /**
     * Returns null when the mode is not AUTO_FAILOVER (checked before and after pinging) or when
     * no usable node exists. With forceConfigGeneration, the result is marked changed and
     * persisted even if the config string is unchanged.
     */
    suspend fun probeAndEvaluate(
        context: Context,
        forceConfigGeneration: Boolean = false
    ): FailoverEvaluationResult? {
        val prefs = PreferencesManager(context)
        if (prefs.routingMode.first() != RoutingMode.AUTO_FAILOVER) return null

        val manager = SubscriptionRepository.getInstance(context)
        // The cached config and profile are restored only when the in-memory profile has no nodes.
        if (manager.profile.value.nodes.isEmpty()) {
            // Восстановление подписанного конфига и профиля из локального кэша
            val cachedConfig = prefs.loadCachedSignedConfig()
            manager.restoreSignedRemoteConfig(cachedConfig.envelope, cachedConfig.signedAt)
            val record = prefs.loadSignedSubscription()
            manager.restoreSignedProfile(record, prefs.cachedProfile.first())
        }

        val initialNodes = manager.profile.value.nodes
        if (initialNodes.isEmpty()) return null

        val initialUsable = initialNodes.filter { ConfigBuilder.isNodeUsable(it) }
        // Clears the primary and service flows, so observers do not keep showing a node that can
        // no longer be used.
        if (initialUsable.isEmpty()) {
            setActiveSmartNode(null)
            return null
        }

        // Один активный цикл пинга за раз
        return probeMutex.withLock {
            _isPinging.value = true
            try {
                val remoteConfig = manager.remoteConfig.value

                // Пинг узлов и проверка белого списка оператора выполняются параллельно
                val carrierWhitelistDetected = coroutineScope {
                    val pingJob = async { manager.refreshPings() }
                    val canaryJob = async {
                        PingEngine.isCarrierWhitelistActive(
                            context, remoteConfig
                        )
                    }
                    pingJob.await()
                    canaryJob.await()
                }

                // The mode may have changed while pinging; in that case the cycle returns null
                // without touching the active nodes or the config.
                if (prefs.routingMode.first() != RoutingMode.AUTO_FAILOVER) return@withLock null

                // The profile is read again because refreshPings ran after the first read.
                val freshProfile = manager.profile.value
                val freshNodes = freshProfile.nodes
                val freshUsable = freshNodes.filter { ConfigBuilder.isNodeUsable(it) }
                if (freshUsable.isEmpty()) {
                    setActiveSmartNode(null)
                    return@withLock null
                }
                // Saved only after the usable check, so the cache is never overwritten with a
                // profile that has no usable node.
                prefs.saveCachedProfile(freshProfile)

                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                // No active network or no capabilities counts as not cellular.
                val isCellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
                val autoBs = prefs.autoBsFailover.first()

                val shouldUseBs = failoverController.evaluateNetworkState(
                    freshNodes, isCellular, carrierWhitelistDetected, autoBs
                )
                // Глобальный флаг принудительно включает режим БС
                val bsActive = shouldUseBs || remoteConfig.forceBsGlobally

                // Гистерезис против частого переключения основного узла
                val node = FailoverController.choosePrimaryWithHysteresis(
                    current = findNodeById(freshUsable, _activeSmartNode.value?.id ?: SmartSession.primaryNodeId),
                    candidate = FailoverController.selectTargetSmartNode(freshUsable, bsActive),
                    isBsActive = bsActive,
                    hysteresisScore = remoteConfig.switchHysteresisScore,
                    allowHealthySwitch = false
                )
                _activeSmartNode.value = node
                SmartSession.primaryNodeId = node?.id

                // В режиме БС сервисные узлы (ИИ, YouTube) совпадают с основным
                if (!bsActive) {
                    val now = System.currentTimeMillis()
                    val newAiNode = FailoverController.chooseAiWithHold(
                        current = findNodeById(freshUsable, SmartSession.aiNodeId),
                        candidate = FailoverController.pickBestAiNode(freshUsable),
                        hysteresisScore = remoteConfig.switchHysteresisScore,
                        holdDurationSec = remoteConfig.aiHoldDurationSec,
                        selectedAtMs = SmartSession.aiNodeSelectedAtMs,
                        allowHealthySwitch = false,
                        nowMs = now
                    )
                    // The timestamp is reset only when the id actually changes. If the same node
                    // is kept over several cycles, its hold time still counts from when it was
                    // first picked.
                    if (newAiNode?.id != SmartSession.aiNodeId) {
                        SmartSession.aiNodeId = newAiNode?.id
                        SmartSession.aiNodeSelectedAtMs = now
                    }
                    _activeAiNode.value = newAiNode

                    val newYtNode = FailoverController.chooseYoutubeWithHold(
                        current = findNodeById(freshUsable, SmartSession.youtubeNodeId),
                        candidate = FailoverController.pickBestYoutubeNode(freshUsable),
                        hysteresisScore = remoteConfig.switchHysteresisScore,
                        holdDurationSec = remoteConfig.youtubeHoldDurationSec,
                        selectedAtMs = SmartSession.youtubeNodeSelectedAtMs,
                        allowHealthySwitch = false,
                        nowMs = now
                    )
                    if (newYtNode?.id != SmartSession.youtubeNodeId) {
                        SmartSession.youtubeNodeId = newYtNode?.id
                        SmartSession.youtubeNodeSelectedAtMs = now
                    }
                    _activeYoutubeNode.value = newYtNode

                    // The content node shares the AI chooser and aiHoldDurationSec. It has no
                    // StateFlow and reaches buildConfig only through SmartSession.contentNodeId.
                    val newContentNode = FailoverController.chooseAiWithHold(
                        current = findNodeById(freshUsable, SmartSession.contentNodeId),
                        candidate = FailoverController.pickBestNonFrNode(freshUsable),
                        hysteresisScore = remoteConfig.switchHysteresisScore,
                        holdDurationSec = remoteConfig.aiHoldDurationSec,
                        selectedAtMs = SmartSession.contentNodeSelectedAtMs,
                        allowHealthySwitch = false,
                        nowMs = now
                    )
                    if (newContentNode?.id != SmartSession.contentNodeId) {
                        SmartSession.contentNodeId = newContentNode?.id
                        SmartSession.contentNodeSelectedAtMs = now
                    }
                } else {
                    // Both service flows mirror the primary. The SmartSession service ids keep
                    // their previous values and still go into buildConfig.
                    _activeAiNode.value = node
                    _activeYoutubeNode.value = node
                }

                val directRuRouting = prefs.directRuRouting.first()
                val newConfig = ConfigBuilder.buildConfig(
                    nodes = freshUsable,
                    selectedNodeId = node?.id,
                    routingMode = RoutingMode.AUTO_FAILOVER,
                    enableDirectRuRouting = directRuRouting,
                    isBsActive = bsActive,
                    aiNodeId = SmartSession.aiNodeId,
                    youtubeNodeId = SmartSession.youtubeNodeId,
                    contentNodeId = SmartSession.contentNodeId
                )
                // For example, with no node and BS off, the title ends in "Авто"; with a node
                // named X, it ends in X whatever the mode.
                val title = "Умное соединение • ${node?.name ?: if (bsActive) "БС" else "Авто"}"

                // Compares the whole config string with the last one applied in this session.
                val configChanged = newConfig != SmartSession.appliedConfigJson || forceConfigGeneration

                if (configChanged) {
                    SmartSession.appliedConfigJson = newConfig
                    val persistedAt = System.currentTimeMillis()
                    SmartSession.lastPersistedAtMs = persistedAt
                    LastAppliedConfigStore.saveAsync(
                        context,
                        LastAppliedConfig(newConfig, title, bsActive, persistedAt)
                    )
                } else if (System.currentTimeMillis() - SmartSession.lastPersistedAtMs > LAST_CONFIG_REFRESH_MS) {
                    // An unchanged config is re-saved once it is older than a day. For example, if
                    // it was last saved 90,000,000 ms ago, that exceeds 86,400,000 ms, so it is
                    // saved again with a fresh timestamp.
                    val persistedAt = System.currentTimeMillis()
                    SmartSession.lastPersistedAtMs = persistedAt
                    LastAppliedConfigStore.saveAsync(
                        context,
                        LastAppliedConfig(newConfig, title, bsActive, persistedAt)
                    )
                }

                // The status is pushed on every completed cycle, whether or not the config
                // changed.
                TeaVpnService.updateStatusFromApp(
                    context, bsActive, freshProfile.usedTrafficBytes
                )

                // configChanged lets the caller decide whether the new config needs to be applied.
                FailoverEvaluationResult(
                    node,
                    bsActive,
                    newConfig,
                    title,
                    configChanged
                )
            } finally {
                _isPinging.value = false
            }
        }
    }

    /**
     * A null id returns null without scanning the list; otherwise the first node with a matching
     * id wins.
     */
    private fun findNodeById(list: List<ServerNode>, id: String?): ServerNode? {
        if (id == null) return null
        return list.firstOrNull { it.id == id }
    }
}
