/*
 * Loads a subscription by trying candidate mirror URLs in order and keeping the first response
 * that succeeds, carries a valid subscription signature and parses to at least one node. Emergency
 * nodes are then merged in, and the nodes go with any verified header loads to
 * pingNodesAndFetchLoads. Its loads are applied only if their timestamp commits and they leave
 * usable nodes. The resulting profile and signed record are written to the repository's shared
 * state. Every error becomes Result.failure, except cancellation, which is rethrown.
 */
package best.itea.vpn.data

import best.itea.vpn.core.config.SubscriptionParser
import best.itea.vpn.core.model.ServerNode
import best.itea.vpn.core.model.SubscriptionProfile
import best.itea.vpn.core.model.VpnState
import best.itea.vpn.core.security.NodeLoads
import best.itea.vpn.core.security.SignedLoads
import best.itea.vpn.core.security.SignedSubscriptionRecord
import best.itea.vpn.core.service.TeaVpnService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import okhttp3.Request
import java.net.URI
import java.nio.charset.StandardCharsets

internal class SubscriptionLoader(
    private val urlOrKey: String,
    private val repository: SubscriptionRepository,
) {
        /**
         * Cancellation is rethrown so that coroutine cancellation propagates instead of being
         * reported as an ordinary failed result.
         */
        suspend operator fun invoke(): Result<List<ServerNode>> { return try {
            // A null key fails at once, before any network request or state change.
            val subscriptionKey = SubscriptionRepository.extractSubscriptionKey(urlOrKey, repository._remoteConfig.value.controlUrls)
                ?: return Result.failure(
                    Exception("Неверная ссылка. Вставьте корректную ссылку на подписку Example App из Telegram-бота @example_helper.")
                )
            // The anonymous client id comes from hashing the key with a "sub:" prefix, so it is
            // set even if every mirror later fails.
            repository.cachedAnonClientId = repository.sha256Short("sub:$subscriptionKey")
            var nodes = emptyList<ServerNode>()
            var userInfo = ""
            var rawBody: ByteArray? = null
            var rawSignature = ""
            var signedLoads: SignedLoads? = null
            var lastErr: Exception? = null
            var sawBadSignature = false
            // Mirrors are tried in the order given; the loop stops at the first one that yields
            // nodes.
            for (url in repository.buildCandidateSubscriptionUrls(subscriptionKey)) {
                try {
                    // The second argument is true only while the VPN state is CONNECTED.
                    val response = repository.executeWithVpnFallback(
                        repository.run { Request.Builder().url(url).applyTeaHeaders() }.build(),
                        TeaVpnService.vpnState.value == VpnState.CONNECTED
                    )
                    // return@use only leaves this block; nodes stays empty, so the loop moves on
                    // to the next URL.
                    response.use {
                        if (!it.isSuccessful) {
                            lastErr = Exception("HTTP ${it.code}: Ключ подписки не найден или недействителен")
                            return@use
                        }
                        // A missing body becomes an empty array and still goes through signature
                        // verification.
                        val body = it.body?.bytes() ?: ByteArray(0)
                        val sig = it.header("X-Tea-Sub-Sig")
                        // Fail closed: a response without a valid signature is rejected.
                        if (!repository.signedControl.verifySubscription(body, sig)) {
                            repository.logDebug("subscription from $url has missing/invalid signature")
                            sawBadSignature = true
                            lastErr = Exception("Зеркало $url вернуло неподписанную подписку")
                            return@use
                        }
                        val text = String(body, StandardCharsets.UTF_8)
                        val parsed = SubscriptionParser.parseSubscription(text)
                        // An empty node list counts as a failure of this mirror.
                        if (parsed.isEmpty()) {
                            lastErr = Exception("Зеркало $url не вернуло список узлов VLESS")
                            return@use
                        }
                        // These fields are assigned only after every check has passed, so body,
                        // signature, loads and user info all come from the same mirror.
                        nodes = parsed.toMutableList()
                        rawBody = body
                        rawSignature = sig.orEmpty()
                        val loadsTs = it.header("X-Tea-Node-Loads")
                        val loadsSig = it.header("X-Tea-Node-Loads-Sig")
                        // Header loads are kept only when both the timestamp and its signature are
                        // non-blank; otherwise none are carried forward.
                        signedLoads = if (!loadsTs.isNullOrBlank() && !loadsSig.isNullOrBlank())
                            SignedLoads(SignedLoads.Kind.HEADER, loadsTs.toByteArray(StandardCharsets.US_ASCII), loadsSig) else null
                        userInfo = it.header("Subscription-Userinfo") ?: ""
                        // An unparsable URL gives an empty host, which leaves the active host and
                        // the mirror preference unchanged.
                        val urlHost = runCatching { URI(url).host.orEmpty() }.getOrDefault("")
                        if (urlHost.isNotBlank()) {
                            repository._activeControlHost.value = urlHost
                            repository.preferBackupMirror = urlHost.contains("backup-mirror.example", ignoreCase = true)
                        }
                    }
                    if (nodes.isNotEmpty()) break
                } catch (e: Exception) {
                    // A network or parsing exception from one mirror is recorded and the next
                    // mirror is tried.
                    lastErr = e
                }
            }
            // If every mirror failed but a profile with nodes already exists, that profile is left
            // untouched and emergency nodes are not substituted.
            if (nodes.isEmpty() && repository._profile.value.nodes.isNotEmpty()) {
                return Result.failure(lastErr ?: Exception("Не удалось обновить подписку"))
            }
            // With no nodes fetched, a signature rejection overrides the last error message, even
            // if a later mirror failed differently.
            if (nodes.isEmpty() && sawBadSignature) {
                lastErr = Exception(
                    "Не удалось проверить подлинность подписки: сервер вернул ответ без действительной подписи Example App. Попробуйте позже или обновите приложение."
                )
            }

            // Emergency nodes can make an otherwise empty result usable; in that case rawBody
            // stays null.
            nodes = repository.withEmergencyNodes(nodes.toMutableList())
            if (nodes.isEmpty()) return Result.failure(lastErr ?: Exception("Подписка не содержит доступных узлов VLESS"))
            val info = repository.parseUserInfo(userInfo)
            val verified = repository.verifyLoads(signedLoads)
            // Yields the nodes to publish together with the loads to apply.
            val (pingedNodes, verifiedLoads) = coroutineScope {
                pingNodesAndFetchLoads(this, repository, nodes, verified)
            }
            var loads = verifiedLoads
            nodes = pingedNodes
            // If the loads are not applied, loads is cleared so that neither the catalog hash nor
            // the signed record refers to them.
            if (loads != null && repository.commitLoadsTs(loads)) {
                val newNodes = NodeLoads.safeApply(pingedNodes, loads.payload)
                if (newNodes != null) {
                    nodes = newNodes
                } else {
                    repository.logDebug("loads would leave zero usable nodes — ignored")
                    loads = null
                }
            } else {
                loads = null
            }
            // Hidden nodes are excluded from the profile and the result only after loads were
            // applied to the full list.
            val visibleNodes = nodes.filterNot { it.serverHidden }
            val now = System.currentTimeMillis()
            val appliedHash = loads?.payload?.catalogHash.orEmpty()
            repository._profile.value = SubscriptionProfile(
                subscriptionKey,
                if (info.expireMs > 0) info.expireMs else now + 30L * 24 * 60 * 60 * 1000,
                info.totalBytes,
                info.usedBytes,
                visibleNodes,
                now,
                appliedHash
            )
            repository._needsCatalogSync.value = false
            // The signed record is replaced only when a signed mirror body was obtained, not when
            // only emergency nodes exist.
            rawBody?.let {
                repository._signedSubscriptionRecord.value = SignedSubscriptionRecord(
                    subscriptionKey,
                    it,
                    rawSignature,
                    userInfo,
                    loads?.signed,
                    now
                )
            }
            Result.success(visibleNodes)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        } }
}
