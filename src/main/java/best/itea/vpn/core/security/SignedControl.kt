/*
 * Checks Ed25519-signed control messages against a map of raw public keys and a clock supplied as
 * nowSeconds. There are three entry points: a config envelope (JSON holding a base64 payload and
 * sig), a subscription body signed through an "id:base64" header, and node loads wrapped in
 * SignedLoads. All three go through verifyDetached, which returns null on success or a reason
 * string on failure. After the signature passes, config and loads payloads are parsed as JSON and
 * their timestamps are checked against a floor and the clock. The floor defaults to 0, so rollback
 * checks work only when callers pass the last accepted signed_at or ts back in.
 */
package best.itea.vpn.core.security

import com.google.crypto.tink.subtle.Ed25519Verify
import java.nio.charset.StandardCharsets
import java.util.Base64
import org.json.JSONObject

/**
 * Проверка подписанных Teá-сообщений.
 *
 *  Три носителя подписи:
 *   1. КОНФИГ  — конверт `{format,key_id,payload,sig}`; Ed25519 подписывает
 *      сырые байты payload (см. [verifyConfigEnvelope]).
 *   2. ТЕЛО ПОДПИСКИ (`X-Tea-Body-Sig: id:b64`) — Ed25519 над сырым телом
 *      (см. [verifySubscription]).
 *   3. ЗАГОЛОВОК НАГРУЗОК (`X-Tea-Node-Loads[-Sig]`) — base64 JSON + detached-подпись
 *      (см. [verifyNodeLoads]).
 *
 * [verifyConfigEnvelope] требует Ed25519 И anti-rollback (отвергает
 * payload со `signed_at` меньше, чем принятый раньше).
 */
class SignedControl(
    /** key_id → raw 32-байтный Ed25519 public key. По умолчанию — [PRODUCTION_KEYS]. */
    private val trustedKeys: Map<String, ByteArray> = PRODUCTION_KEYS,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000L },
) {
    // Outcome of verifyConfigEnvelope; on rejection, reason holds a short human-readable cause,
    // and for rollback it includes both timestamps.
    sealed class ConfigResult {
        data class Accepted(val payloadJson: String, val signedAt: Long, val keyId: String) : ConfigResult()
        data class Rejected(val reason: String) : ConfigResult()
    }

    // Outcome of verifyNodeLoads; ts is kept as Double because the loads JSON may carry fractional
    // seconds.
    sealed class LoadsResult {
        data class Accepted(val json: String, val ts: Double) : LoadsResult()
        data class Rejected(val reason: String) : LoadsResult()
    }

    /**
     * Проверить конверт конфига. Требует Ed25519 по sig над сырыми
     * байтами payload И что `signed_at` ≥ [minSignedAt] (anti-rollback). На успехе
     * возвращает payload, декодированный как UTF-8 JSON-строка.
     */
    fun verifyConfigEnvelope(
        envelopeRaw: String,
        minSignedAt: Long = 0L,
        checkFuture: Boolean = true,
    ): ConfigResult {
        if (envelopeRaw.isBlank()) return ConfigResult.Rejected("empty")
        val env = try { JSONObject(envelopeRaw) } catch (e: Exception) { return ConfigResult.Rejected("not json") }
        if (env.optString("format", "") != FORMAT) return ConfigResult.Rejected("wrong format")
        val keyId = env.optString("key_id", "")
        if (keyId.isNullOrBlank()) return ConfigResult.Rejected("no key_id")
        // An empty or blank payload or sig becomes null, so both fall into the single "missing
        // payload/sig" rejection.
        val payload = env.optString("payload", "").takeIf { it.isNotBlank() }
        val sig = env.optString("sig", "").takeIf { it.isNotBlank() }
        if (payload == null || sig == null) return ConfigResult.Rejected("missing payload/sig")
        val payloadBytes = decodeB64(payload) ?: return ConfigResult.Rejected("bad payload base64")
        val sigBytes = decodeB64(sig) ?: return ConfigResult.Rejected("bad sig base64")

        // The signature covers the decoded payload bytes, not the base64 text, so it is checked
        // before the bytes are parsed as JSON.
        verifyDetached(keyId, payloadBytes, sigBytes)?.let { return ConfigResult.Rejected(it) }

        val payloadJson = String(payloadBytes, StandardCharsets.UTF_8)
        val payloadObj = try { JSONObject(payloadJson) } catch (e: Exception) {
            return ConfigResult.Rejected("payload not json")
        }
        val signedAt = readSignedAt(payloadObj)
            ?: return ConfigResult.Rejected("no signed_at")
        // The comparison is strict, so re-accepting the same signed_at as minSignedAt passes; only
        // strictly older payloads are refused.
        if (signedAt < minSignedAt) {
            return ConfigResult.Rejected("rollback: signed_at $signedAt < $minSignedAt")
        }
        // With now = 1000, a signed_at up to 87400 (1000 + 86400) is accepted and 87401 is
        // rejected.
        if (checkFuture && signedAt > nowSeconds() + MAX_FUTURE_SKEW_SEC) {
            return ConfigResult.Rejected("signed_at too far in future")
        }
        return ConfigResult.Accepted(payloadJson, signedAt, keyId)
    }

    /** `key_id:base64(sig)` → пара (id, сырая подпись) или null если формат не тот. */
    fun parseSubscriptionSigHeader(header: String?): Pair<String, ByteArray>? {
        val h = header?.trim().orEmpty()
        val colon = h.indexOf(':')
        // For "k:abc", colon = 1 and the header passes; ":abc" (colon 0) and "k:" (colon at the
        // last index) both return null.
        if (colon <= 0 || colon == h.length - 1) return null
        val id = h.substring(0, colon).trim()
        val sigB64 = h.substring(colon + 1).trim()
        val sigRaw = decodeB64(sigB64) ?: return null
        if (id.isBlank()) return null
        return id to sigRaw
    }

    /**
     * Проверить тело подписки по сырым байтам + заголовку `X-Tea-Sub-Sig`.
     * true ⇔ подпись валидна под известным id.
     */
    fun verifySubscription(body: ByteArray, header: String?): Boolean {
        // The key id comes from the header itself, so any id present in trustedKeys can vouch for
        // the body.
        val (keyId, sig) = parseSubscriptionSigHeader(header) ?: return false
        return verifyDetached(keyId, body, sig) == null
    }

    /** Общий detached-verify: true, если подпись валидна. */
    fun verifyDetachedHeader(data: ByteArray, header: String?): Boolean = verifySubscription(data, header)

    /**
     * Проверить [SignedLoads]: валидность detached-подписи + rollback/freshness
     * по `ts`. Возвращает JSON нагрузок или причину rejection.
     */
    fun verifyNodeLoads(loads: SignedLoads, lastTs: Double = 0.0, checkFreshness: Boolean = true): LoadsResult {
        // The signature is checked over signedBytes, which for HEADER are the base64 characters,
        // before anything is decoded.
        if (!verifySubscription(loads.signedBytes, loads.sigHeader)) {
            return LoadsResult.Rejected("bad or missing signature")
        }
        val json = when (loads.kind) {
            SignedLoads.Kind.BODY -> String(loads.signedBytes, StandardCharsets.UTF_8)
            SignedLoads.Kind.HEADER -> {
                val b64 = String(loads.signedBytes, StandardCharsets.US_ASCII).trim()
                // The strict decoder runs first; the MIME decoder is the fallback for base64 split
                // by line breaks.
                val raw = decodeB64(b64) ?: runCatching { Base64.getMimeDecoder().decode(b64) }.getOrNull()
                    ?: return LoadsResult.Rejected("bad base64")
                String(raw, StandardCharsets.UTF_8)
            }
        }
        val obj = try { JSONObject(json) } catch (e: Exception) { return LoadsResult.Rejected("not json") }
        // Only a JSON number counts; a ts sent as a string is rejected as "no ts".
        val ts = (obj.opt("ts") as? Number)?.toDouble()
            ?: return LoadsResult.Rejected("no ts")
        // Zero, negative and NaN timestamps fail even when checkFreshness is false.
        if (ts.isNaN() || ts <= 0) return LoadsResult.Rejected("bad ts")
        if (checkFreshness) {
            val nowSec = nowSeconds().toDouble()
            if (ts < lastTs) return LoadsResult.Rejected("rollback: ts $ts < $lastTs")
            // MAX_LOADS_AGE_SEC is 1800: with now = 10000, a ts of 8100 is stale, while 8200
            // passes this check.
            if (ts < nowSec - MAX_LOADS_AGE_SEC) return LoadsResult.Rejected("stale loads")
            if (ts > nowSec + MAX_FUTURE_SKEW_SEC) return LoadsResult.Rejected("loads ts too far in future")
        }
        return LoadsResult.Accepted(json, ts)
    }

    // --- internals ---

    private fun verifyDetached(keyId: String, data: ByteArray, sig: ByteArray): String? {
        // The order of checks sets which reason is reported: an unknown id wins over a bad key or
        // sig length.
        val key = trustedKeys[keyId] ?: return "unknown key_id"
        if (key.size != 32) return "bad key length"
        if (sig.size != 64) return "bad sig length"
        return try {
            // Ed25519Verify.verify signals failure by throwing, so reaching the next line means
            // the signature is valid.
            Ed25519Verify(key).verify(sig, data)
            null
        } catch (e: Exception) {
            "bad signature"
        }
    }

    private fun readSignedAt(root: JSONObject): Long? {
        if (!root.has("signed_at")) return null
        // Ints and Longs are kept as they are; another Number is kept only if it has no fractional
        // part (1.7e9 passes, 12.5 gives null); then values ≤ 0 become null.
        return when (val v = root.opt("signed_at")) {
            is Int -> v.toLong()
            is Long -> v
            is Number -> v.toDouble().let { if (it == Math.floor(it)) v.toLong() else null }
            else -> null
        }?.takeIf { it > 0 }
    }

    // Leading and trailing whitespace is trimmed; any decoding error is turned into null instead
    // of being thrown.
    private fun decodeB64(s: String): ByteArray? = try {
        Base64.getDecoder().decode(s.trim())
    } catch (e: Exception) {
        null
    }

    companion object {
        const val FORMAT = "tea-signed-v1"
        /**
         * Loads older than 30 minutes relative to nowSeconds are rejected when freshness is
         * checked.
         */
        const val MAX_LOADS_AGE_SEC = 30 * 60L
        /**
         * The same one-day future allowance applies to config signed_at and to loads ts.
         */
        const val MAX_FUTURE_SKEW_SEC = 24 * 60 * 60L
        const val SUB_SIG_HEADER = "X-Tea-Sub-Sig"
        const val NODE_LOADS_HEADER = "X-Tea-Node-Loads"
        const val NODE_LOADS_SIG_HEADER = "X-Tea-Node-Loads-Sig"
        const val BODY_SIG_HEADER = "X-Tea-Body-Sig"

        /** Продакшен trust-anchor: key_id → raw 32-байтный публичный ключ. */
        val PRODUCTION_KEYS: Map<String, ByteArray> = mapOf(
            "tea-control-1" to
                Base64.getDecoder().decode("Fs7tTmmwQKQ8W2HPmLwidgUOzcvelPcZfaorWXHfRPU="),
        )

        /** Дефолтный инстанс с прод-ключами. */
        val DEFAULT: SignedControl by lazy { SignedControl() }
    }
}
