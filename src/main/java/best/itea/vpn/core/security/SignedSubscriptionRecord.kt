/*
 * Stores a signed subscription body with its signature, optional signed loads and save time, and
 * converts it to and from a versioned JSON string. toJson writes the byte arrays as base64 and
 * fromJson reverses that. fromJson rejects the whole record on a wrong version or a broken
 * required field, but drops only a broken loads block. Equality, hash code and toString are
 * overridden so the ByteArray body is compared and shown by content rather than by reference.
 */
package best.itea.vpn.core.security

import java.util.Base64
import org.json.JSONObject

/**
 * Подписанная подписка для сохранения: байты тела, их подпись и сопутствующие данные.
 */
data class SignedSubscriptionRecord(
    val subKey: String,
    val body: ByteArray,
    val bodySig: String,
    val userInfo: String = "",
    /** Подписанные loads, если они есть; иначе null. */
    val loads: SignedLoads? = null,
    /** Время сохранения; `0` = неизвестно. */
    val savedAt: Long = 0,
) {
    /**
     * Кодирует запись в JSON; байтовые поля записываются в base64.
     */
    fun toJson(): String {
        val encoder = Base64.getEncoder()
        val json = JSONObject()
            .put("v", VERSION)
            .put("sub_key", subKey)
            .put("body", encoder.encodeToString(body))
            .put("body_sig", bodySig)
            .put("user_info", userInfo)
            .put("saved_at", savedAt)
        // The loads key is written only when loads is non-null, and fromJson reads its absence as
        // null.
        loads?.let {
            json.put("loads", JSONObject()
                .put("kind", it.kind.name)
                .put("bytes", encoder.encodeToString(it.signedBytes))
                .put("sig", it.sigHeader))
        }
        return json.toString()
    }

    /**
     * Two records are equal when their JSON forms match, so body bytes and the kind, bytes and sig
     * of loads are compared by content through base64 text. hashCode uses the same string to stay
     * consistent with equals.
     */
    override fun equals(other: Any?): Boolean =
        other is SignedSubscriptionRecord && toJson() == other.toJson()

    override fun hashCode(): Int = toJson().hashCode()

    override fun toString(): String =
        "SignedSubscriptionRecord(subKey=$subKey, body=${body.contentToString()}," +
            " bodySig=$bodySig, userInfo=$userInfo, loads=$loads, savedAt=$savedAt)"

    companion object {
        const val VERSION = 1

        /**
         * Декодирует записанное [toJson] значение; для пустого, чужой версии или некорректного значения возвращает `null`.
         */
        fun fromJson(raw: String?): SignedSubscriptionRecord? {
            if (raw.isNullOrBlank()) return null
            return try {
                val json = JSONObject(raw)
                // A missing v reads as 0 and never matches VERSION, so records without a version
                // decode to null.
                if (json.optInt("v", 0) != VERSION) return null
                val decoder = Base64.getDecoder()
                val loads = json.optJSONObject("loads")?.let {
                    // An unknown kind name, bad base64 or a missing key inside loads throws here.
                    runCatching {
                        SignedLoads(
                            kind = SignedLoads.Kind.valueOf(it.getString("kind")),
                            signedBytes = decoder.decode(it.getString("bytes")),
                            sigHeader = it.getString("sig"),
                        )
                    }.getOrNull() // битое поле не отбрасывает всю запись
                }
                SignedSubscriptionRecord(
                    subKey = json.getString("sub_key"),
                    body = decoder.decode(json.getString("body")),
                    bodySig = json.getString("body_sig"),
                    userInfo = json.optString("user_info", ""),
                    loads = loads,
                    savedAt = json.optLong("saved_at", 0),
                )
            } catch (_: Exception) {
                // Malformed JSON, a missing sub_key, body or body_sig, or bad base64 in body all
                // end here.
                null
            }
        }
    }
}
