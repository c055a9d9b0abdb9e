/*
 * Decides when the БС failover route is active and picks server nodes for each Smart traffic mode.
 * evaluateNetworkState splits the nodes into БС and regular pools with filterBsNodes and
 * filterRegularNodes, then counts nodes that pass isVerifiedAlive(). It enters БС at once, but
 * leaves it only after bsExitConfirmations recovering checks in a row, and publishes the result
 * through isBsActive and failoverReason. The companion functions keep no per-instance state:
 * updateDynamicWeights sets the volatile weights and the force flag, and effectiveScoreForMode
 * reads them. The pickBest* functions produce a candidate, and the choose* functions decide
 * whether to move from the current node to that candidate.
 */
package best.itea.vpn.core.network

import best.itea.vpn.core.config.ConfigBuilder
import best.itea.vpn.core.config.SubscriptionParser
import best.itea.vpn.core.model.RemoteClientConfig
import best.itea.vpn.core.model.ServerNode
import best.itea.vpn.core.model.SmartTrafficMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * FailoverController: логика активации резервного маршрута (БС) и выбор нод для режимов Smart.
 */
class FailoverController {

    /**
     * Backing state for isBsActive. Only activateBs, setBsState, restoreBsState and forceBsMode
     * write it, and each of them also resets the recovery counter.
     */
    private val _isBsActive = MutableStateFlow(false)
    val isBsActive: StateFlow<Boolean> = _isBsActive.asStateFlow()

    /**
     * Null means no failover message. It is set when БС is entered through activateBs or
     * forceBsMode, and cleared by setBsState(false) or forceBsMode(false).
     */
    private val _failoverReason = MutableStateFlow<String?>(null)
    val failoverReason: StateFlow<String?> = _failoverReason.asStateFlow()

    /**
     * Counts evaluations in a row in which the VIP pool looked healthy while БС was active. Any
     * state change or any neutral evaluation resets it, so exit confirmations must come one after
     * another.
     */
    private var consecutiveRegularRecoveryChecks = 0

    /**
     * Главный диспетчер: анализирует текущую ситуацию и динамически переключает режим БС.
     * Возвращает текущее состояние режима БС после оценки.
     */
    fun evaluateNetworkState(
        nodes: List<ServerNode>,
        isCellular: Boolean,
        carrierWhitelistDetected: Boolean = false,
        autoBsEnabled: Boolean = true
    ): Boolean {
        // An empty list gives no evidence, so the state and the counter stay as they were.
        if (nodes.isEmpty()) return _isBsActive.value

        val bsNodes = filterBsNodes(nodes)
        val regularNodes = filterRegularNodes(nodes, bsNodes)

        // With no БС nodes to fail over to, БС is turned off even when forceBsGlobally is set.
        if (bsNodes.isEmpty()) {
            setBsState(false)
            return false
        }

        // With automatic switching disabled, only the administrator flag decides, and ping results
        // are ignored.
        if (!autoBsEnabled) {
            if (forceBsGlobally) {
                activateBs(isCellular)
            } else {
                setBsState(false)
            }
            return _isBsActive.value
        }

        // The VIP pool is the non-RU regular nodes. If every regular node is RU, the whole regular
        // list is checked instead, so the success count still has nodes to measure.
        val vipNodes = regularNodes.filter { !it.isRuNode() }
        val checkPingPool = vipNodes.ifEmpty { regularNodes }

        // Есть хотя бы одна нода с результатом проверки (пинг получен или нода помечена недоступной)
        val hasAnyPings = nodes.any { it.pingMs != null || !it.isAvailable }
        val vipSuccessCount = checkPingPool.count { it.isVerifiedAlive() }
        val regularSuccessCount = regularNodes.count { it.isVerifiedAlive() }
        val anyBsAlive = bsNodes.any { it.isVerifiedAlive() }

        // Example: three VIP nodes are unavailable, one RU node is alive and one БС node is alive.
        // Then vipSuccessCount is 0 and anyBsAlive is true, so БС is entered. If the БС node were
        // dead instead, regularSuccessCount would be 1 and БС would not be entered.
        val shouldEnterBs = forceBsGlobally || carrierWhitelistDetected ||
            (hasAnyPings && vipSuccessCount == 0 && (anyBsAlive || regularSuccessCount == 0))
        // Exit needs at least one verified-alive node in the checked pool and no carrier whitelist
        // signal. Both flags can be true at once, for example when forced with VIP nodes alive.
        val shouldExitBs = vipSuccessCount > 0 && !carrierWhitelistDetected

        // Entry is tested first, so it wins over exit. A result that is neither entry nor exit
        // resets the counter.
        when {
            shouldEnterBs -> activateBs(isCellular)
            // Example with bsExitConfirmations = 2: the first recovering check raises the counter
            // to 1 and БС stays on. The second check reaches 2, and setBsState(false) turns БС off
            // and resets the counter.
            shouldExitBs && _isBsActive.value -> {
                consecutiveRegularRecoveryChecks += 1
                if (consecutiveRegularRecoveryChecks >= bsExitConfirmations.coerceAtLeast(1)) {
                    setBsState(false)
                }
            }
            // БС is already off here, so this only clears the reason and the counter.
            shouldExitBs -> setBsState(false)
            else -> consecutiveRegularRecoveryChecks = 0
        }

        return _isBsActive.value
    }

    /**
     * The reason is chosen in priority order, so the administrator flag beats isCellular. On
     * cellular, the whitelist message is shown even when entry came from dead nodes.
     */
    private fun activateBs(isCellular: Boolean) {
        consecutiveRegularRecoveryChecks = 0
        _isBsActive.value = true
        _failoverReason.value = when {
            forceBsGlobally -> "Режим БС включён администратором"
            isCellular -> "Обнаружены Белые списки оператора. Включен маршрут БС"
            else -> "Внешние узлы недоступны. Активирован маршрут БС"
        }
    }

    /**
     * The reason is cleared only when deactivating. Activating through this method keeps whatever
     * reason was there before.
     */
    private fun setBsState(active: Boolean) {
        consecutiveRegularRecoveryChecks = 0
        _isBsActive.value = active
        if (!active) {
            _failoverReason.value = null
        }
    }

    /**
     * Sets the flag without touching failoverReason, so the previous message stays. The next
     * evaluateNetworkState call may override the flag.
     */
    fun restoreBsState(active: Boolean) {
        consecutiveRegularRecoveryChecks = 0
        _isBsActive.value = active
    }

    /**
     * Manual override. A later evaluateNetworkState call may still change the flag.
     */
    fun forceBsMode(enabled: Boolean) {
        consecutiveRegularRecoveryChecks = 0
        _isBsActive.value = enabled
        _failoverReason.value = if (enabled) {
            "Принудительный режим БС (Белый список)"
        } else {
            null
        }
    }

    companion object {
        const val DEFAULT_BS_EXIT_CONFIRMATIONS = 2

        @Volatile
        var forceBsGlobally: Boolean = false
            private set

        // Динамически настраиваемые веса из RemoteConfig
        @Volatile
        var youtubeRuPriorityBonus: Int = 140
            private set
        @Volatile
        var directFastestNodeBonus: Int = 60
            private set
        @Volatile
        var bsExitConfirmations: Int = DEFAULT_BS_EXIT_CONFIRMATIONS
            private set

        /** Эффективный скор ноды для конкретного режима (меньше = лучше) */
        fun effectiveScoreForMode(node: ServerNode, mode: SmartTrafficMode): Int {
            // Lower is better. Example in YOUTUBE mode with base 500 and bonus 140: an RU node
            // scores 360, and a NoAds node scores 500 − 93 = 407 because of integer division. RU
            // is checked first, so a node that is both gets the full bonus.
            val base = node.loadScore()
            return when (mode) {
                SmartTrafficMode.YOUTUBE -> when {
                    node.isRuNode() -> base - youtubeRuPriorityBonus
                    node.isNoAdsNode() -> base - (youtubeRuPriorityBonus * 2 / 3)
                    else -> base
                }
                // Only nodes that are not NoAds, not RU and not БС get the bonus. Example: base
                // 300 with bonus 60 gives 240.
                SmartTrafficMode.GENERAL, SmartTrafficMode.AI -> when {
                    !node.isNoAdsNode() && !node.isRuNode() && !node.isBs() -> base - directFastestNodeBonus
                    else -> base
                }
                SmartTrafficMode.BS_FAILOVER -> base
            }
        }

        fun updateDynamicWeights(cfg: RemoteClientConfig) {
            youtubeRuPriorityBonus = cfg.youtubeRuPriorityBonus
            directFastestNodeBonus = cfg.directFastestNodeBonus
            forceBsGlobally = cfg.forceBsGlobally
            // Clamped to 1..10. The other values are copied as they are.
            bsExitConfirmations = cfg.bsExitConfirmations.coerceIn(1, 10)
        }

        /**
         * Hidden nodes and nodes with unsupported transports are dropped. A node counts as БС
         * either by its own isBs() flag or when SubscriptionParser.isBsNode matches its name, host
         * or sni.
         */
        fun filterBsNodes(nodes: List<ServerNode>): List<ServerNode> = nodes.filter { node ->
            !node.serverHidden && ConfigBuilder.isTransportSupported(node.transportType) &&
                (node.isBs() ||
                SubscriptionParser.isBsNode(node.name, node.host, node.sni))
        }

        /**
         * Excludes БС nodes by id, and excludes names containing the two aggregator labels,
         * matched case-insensitively through lowercase(). The default argument recomputes the БС
         * list, while evaluateNetworkState passes in the list it already has.
         */
        fun filterRegularNodes(nodes: List<ServerNode>, bsNodes: List<ServerNode> = filterBsNodes(nodes)): List<ServerNode> =
            nodes.filter { node ->
                !node.serverHidden && ConfigBuilder.isTransportSupported(node.transportType) &&
                    bsNodes.none { bs -> bs.id == node.id } &&
                    !node.name.lowercase().contains("автовыбор") &&
                    !node.name.lowercase().contains("smart connect")
            }

        /** Допустимость ноды как основной: в режиме БС — только БС-ноды, иначе RU-нода допустима лишь при RU-кандидате. */
        fun isValidPrimary(node: ServerNode, isBsActive: Boolean, candidate: ServerNode?): Boolean {
            // With БС active, only БС nodes are valid. Otherwise БС nodes are rejected, and an RU
            // node is valid only when there is no candidate or the candidate is also RU.
            if (node.serverHidden || !node.isAlive()) return false
            if (!ConfigBuilder.isTransportSupported(node.transportType)) return false
            if (isBsActive) return node.isBs()
            if (node.isBs()) return false
            return !node.isRuNode() || candidate == null || candidate.isRuNode()
        }

        fun isValidAiTarget(node: ServerNode): Boolean {
            return !node.serverHidden && node.isAlive() &&
                ConfigBuilder.isTransportSupported(node.transportType) &&
                !node.isBs() &&
                !node.isRuNode()
        }

        fun isValidYoutubeTarget(node: ServerNode): Boolean {
            return !node.serverHidden && node.isAlive() &&
                ConfigBuilder.isTransportSupported(node.transportType) &&
                !node.isBs() &&
                (node.isRuNode() || node.isNoAdsNode())
        }

        /**
         * Выбор лучшей ноды в режиме БС.
         * Приоритет: подтверждённо живые → живые → первая БС-нода.
         */
        fun pickBestBsNode(nodes: List<ServerNode>): ServerNode? {
            // Uses three tiers. The last one returns the first БС node even if it is not alive, so
            // the result is null only when there are no БС nodes at all.
            val bsNodes = filterBsNodes(nodes)
            return bsNodes.filter { it.isVerifiedAlive() }.minByOrNull { effectiveScoreForMode(it, SmartTrafficMode.BS_FAILOVER) }
                ?: bsNodes.filter { it.isAlive() }.minByOrNull { effectiveScoreForMode(it, SmartTrafficMode.BS_FAILOVER) }
                ?: bsNodes.firstOrNull()
        }

        /**
         * Выбор лучшей ноды в обычном режиме (General Smart).
         * Приоритет: подтверждённо живые не-RU → живые не-RU → любые живые → первая обычная нода.
         */
        fun pickBestGeneralNonBsNode(nodes: List<ServerNode>): ServerNode? {
            // Non-RU nodes are preferred. RU nodes are used only when no non-RU node passes
            // isAlive().
            val regularNodes = filterRegularNodes(nodes)
            return regularNodes
                .filter { !it.isRuNode() && it.isVerifiedAlive() }
                .minByOrNull { effectiveScoreForMode(it, SmartTrafficMode.GENERAL) }
                ?: regularNodes.filter { !it.isRuNode() && it.isAlive() }
                    .minByOrNull { effectiveScoreForMode(it, SmartTrafficMode.GENERAL) }
                ?: regularNodes.filter { it.isAlive() }.minByOrNull { effectiveScoreForMode(it, SmartTrafficMode.GENERAL) }
                ?: regularNodes.firstOrNull()
        }

        fun pickBestAiNode(nodes: List<ServerNode>): ServerNode? {
            val regularNodes = filterRegularNodes(nodes)
            // RU nodes are never AI candidates. When none passes isAlive(), the smallest id is
            // picked so the choice is deterministic.
            val aiCandidates = regularNodes.filter { !it.isRuNode() }
            return aiCandidates.filter { it.isVerifiedAlive() }.minByOrNull { effectiveScoreForMode(it, SmartTrafficMode.AI) }
                ?: aiCandidates.filter { it.isAlive() }.minByOrNull { effectiveScoreForMode(it, SmartTrafficMode.AI) }
                ?: aiCandidates.minByOrNull { it.id }
        }

        fun pickBestNonFrNode(nodes: List<ServerNode>): ServerNode? {
            val regularNodes = filterRegularNodes(nodes)
            // The same tiers as the AI pick, but nodes whose names contain either of these
            // substrings are also excluded.
            val aiCandidates = regularNodes.filter {
                !it.name.lowercase().contains("франц") &&
                !it.name.lowercase().contains("france") &&
                !it.isRuNode()
            }
            return aiCandidates.filter { it.isVerifiedAlive() }.minByOrNull { effectiveScoreForMode(it, SmartTrafficMode.AI) }
                ?: aiCandidates.filter { it.isAlive() }.minByOrNull { effectiveScoreForMode(it, SmartTrafficMode.AI) }
                ?: aiCandidates.minByOrNull { it.id }
        }

        /**
         * YouTube-режим с опциональным fallback.
         * При fallbackToGeneral=false НЕ отдаёт generic non-bs ноду.
         */
        fun pickBestYoutubeNode(nodes: List<ServerNode>, fallbackToGeneral: Boolean = true): ServerNode? {
            val regularNodes = filterRegularNodes(nodes)

            // Prefers RU or NoAds nodes, verified-alive first and then merely alive, using YOUTUBE
            // scoring.
            val youtubeStrict = regularNodes
                .filter { (it.isRuNode() || it.isNoAdsNode()) && it.isVerifiedAlive() }
                .minByOrNull { effectiveScoreForMode(it, SmartTrafficMode.YOUTUBE) }
            if (youtubeStrict != null && (!fallbackToGeneral || youtubeStrict.loadScore() < 1500)) {
                return youtubeStrict
            }
            if (youtubeStrict != null) return youtubeStrict

            val youtubeAlive = regularNodes
                .filter { (it.isRuNode() || it.isNoAdsNode()) && it.isAlive() }
                .minByOrNull { effectiveScoreForMode(it, SmartTrafficMode.YOUTUBE) }
            if (youtubeAlive != null && (!fallbackToGeneral || youtubeAlive.loadScore() < 1500)) {
                return youtubeAlive
            }
            if (youtubeAlive != null) return youtubeAlive

            // With fallbackToGeneral = false, no generic node is returned and the result is null.
            return if (fallbackToGeneral) pickBestGeneralNonBsNode(nodes) else null
        }

        /** Первичный выбор для UI-подключения. */
        fun selectTargetSmartNode(nodes: List<ServerNode>, isBsActive: Boolean): ServerNode? {
            // The pool follows the current БС flag that the caller passes in, not the instance
            // state.
            if (nodes.isEmpty()) return null
            return if (isBsActive) pickBestBsNode(nodes) else pickBestGeneralNonBsNode(nodes)
        }

        /**
         * Общий гистерезис-селектор.
         * НЕ переключает текущую ноду, пока кандидат не лучше по эффективному скору минимум на hysteresisScore.
         */
        fun chooseWithHysteresis(
            current: ServerNode?,
            candidate: ServerNode?,
            mode: SmartTrafficMode,
            hysteresisScore: Int,
            allowHealthySwitch: Boolean = true,
            isValid: (ServerNode) -> Boolean
        ): ServerNode? {
            // With no candidate, the current node is kept only while isValid accepts it, and
            // otherwise null is returned.
            if (candidate == null) return current?.takeIf(isValid)
            // For the same id, the candidate object is returned, so the caller gets the fresher
            // node data.
            if (current == null || current.id == candidate.id) return candidate
            if (!isValid(current)) return candidate
            // A healthy current node stays when healthy switching is disabled. Invalid current
            // nodes are still replaced by the check above.
            if (!allowHealthySwitch) return current
            // Example: current scores 400 and the candidate 330, so the difference is 70. With
            // hysteresis 50 it switches, and with hysteresis 100 it keeps current.
            val scoreDiff = effectiveScoreForMode(current, mode) - effectiveScoreForMode(candidate, mode)
            if (scoreDiff >= hysteresisScore) return candidate
            return current
        }

        /**
         * YouTube-обёртка hysteresis с минимальным удержанием.
         * Не переключает активную RU/noAds ноду чаще чем раз за holdDurationSec,
         * но сразу переходит на кандидата, если текущая нода невалидна.
         */
        fun chooseYoutubeWithHold(
            current: ServerNode?,
            candidate: ServerNode?,
            hysteresisScore: Int,
            holdDurationSec: Long,
            selectedAtMs: Long,
            allowHealthySwitch: Boolean = true,
            nowMs: Long = System.currentTimeMillis()
        ): ServerNode? {
            if (candidate == null) return current?.takeIf { isValidYoutubeTarget(it) }
            if (current == null || current.id == candidate.id) return candidate
            if (!isValidYoutubeTarget(current)) return candidate
            if (!allowHealthySwitch) return current
            // The hold is clamped to 15 s..24 h. Example: 10 s becomes 15 000 ms.
            val holdMs = holdDurationSec.coerceIn(15L, 86_400L) * 1000L
            // A selectedAtMs of 0 or less skips the hold, so the score comparison decides at once.
            if (selectedAtMs > 0L && nowMs - selectedAtMs < holdMs) return current
            val scoreDiff = effectiveScoreForMode(current, SmartTrafficMode.YOUTUBE) -
                effectiveScoreForMode(candidate, SmartTrafficMode.YOUTUBE)
            if (scoreDiff >= hysteresisScore) return candidate
            return current
        }

        /**
         * AI-обёртка hysteresis с минимальным удержанием.
         * RU- и БС-ноды не считаются валидной текущей нодой.
         */
        fun chooseAiWithHold(
            current: ServerNode?,
            candidate: ServerNode?,
            hysteresisScore: Int,
            holdDurationSec: Long,
            selectedAtMs: Long,
            allowHealthySwitch: Boolean = true,
            nowMs: Long = System.currentTimeMillis()
        ): ServerNode? {
            if (candidate == null) return current?.takeIf { isValidAiTarget(it) }
            if (current == null || current.id == candidate.id) return candidate
            if (!isValidAiTarget(current)) return candidate
            if (!allowHealthySwitch) return current
            // The AI hold is capped at 600 s, far shorter than the YouTube cap. Otherwise the
            // logic matches chooseYoutubeWithHold, with isValidAiTarget as the check.
            val holdMs = holdDurationSec.coerceIn(15L, 600L) * 1000L
            if (selectedAtMs > 0L && nowMs - selectedAtMs < holdMs) return current
            val scoreDiff = effectiveScoreForMode(current, SmartTrafficMode.AI) -
                effectiveScoreForMode(candidate, SmartTrafficMode.AI)
            // Example: with hysteresis 30, a candidate must score at least 30 lower than the
            // current node under AI weights before the switch happens.
            if (scoreDiff >= hysteresisScore) return candidate
            return current
        }

        /** Обёртка для primary-выбора с жёсткими правилами переключения. */
        fun choosePrimaryWithHysteresis(
            current: ServerNode?,
            candidate: ServerNode?,
            isBsActive: Boolean,
            hysteresisScore: Int,
            allowHealthySwitch: Boolean = true
        ): ServerNode? = chooseWithHysteresis(
            current = current,
            candidate = candidate,
            mode = if (isBsActive) SmartTrafficMode.BS_FAILOVER else SmartTrafficMode.GENERAL,
            hysteresisScore = hysteresisScore,
            allowHealthySwitch = allowHealthySwitch
        ) { isValidPrimary(it, isBsActive, candidate) }
    }
}
