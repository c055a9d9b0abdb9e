/*
 * Holds the last applied config text with its node label, flag and save time, and round-trips it
 * through versioned JSON.
 */
package best.itea.vpn.core.service

import org.json.JSONObject

/** Сохранённая последняя применённая конфигурация. */
data class LastAppliedConfig(
    val configJson: String,
    val nodeLabel: String,
    val bsActive: Boolean,
    val savedAtMs: Long,
) {
    fun toJson(): String = JSONObject()
        .put("v", FORMAT_VERSION)
        .put("config", configJson)
        .put("node_label", nodeLabel)
        .put("bs", bsActive)
        .put("saved_at", savedAtMs)
        .toString()

    /**
     * Accepts a save time up to five minutes ahead of now and up to seven days old. For example, a
     * save time 6 minutes in the future or 8 days ago is not fresh.
     */
    fun isFresh(nowMs: Long): Boolean =
        savedAtMs > 0 &&
            savedAtMs - nowMs <= FUTURE_SKEW_MS &&
            nowMs - savedAtMs <= MAX_AGE_MS

    companion object {
        const val FORMAT_VERSION = 5
        const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
        const val FUTURE_SKEW_MS = 5L * 60 * 1000

        fun fromJson(raw: String?): LastAppliedConfig? {
            if (raw.isNullOrBlank()) return null
            return try {
                val json = JSONObject(raw)
                // Only format version 5 is read, and a missing v reads as -1. A blank config or a
                // missing or non-positive saved_at also gives null, while a missing label or bs
                // falls back to empty and false.
                if (json.optInt("v", -1) != FORMAT_VERSION) return null
                val config = json.optString("config", "")
                val savedAt = json.optLong("saved_at", 0L)
                if (config.isBlank() || savedAt <= 0L) return null
                LastAppliedConfig(
                    configJson = config,
                    nodeLabel = json.optString("node_label", ""),
                    bsActive = json.optBoolean("bs", false),
                    savedAtMs = savedAt,
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
