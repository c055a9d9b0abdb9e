/*
 * Compares two JSON configs and names which areas changed. Four tagged outbounds are reported by
 * their own labels, every other outbound as catalog, and four top-level sections as rules. Values
 * are compared through a canonical string, so a different object key order does not count as a
 * change.
 */
package best.itea.vpn.core.service

import org.json.JSONArray
import org.json.JSONObject

/** Классифицирует различия между двумя JSON-конфигурациями. */
object ConfigChangeSummary {
    /**
     * Object keys are sorted at every level, but array order is kept. An absent value and a JSON
     * null both end up as the text null.
     */
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(
            ", ", "{", "}",
        ) { key -> JSONObject.quote(key) + ":" + canonical(value.get(key)) }
        is JSONArray -> (0 until value.length()).joinToString(", ", "[", "]") { index ->
            canonical(value.get(index))
        }
        else -> value.toString()
    }

    /** Returns a short list of changed parts, without any config contents. */
    fun describe(previous: String?, next: String): String {
        if (previous == null) return "initial"
        // Unparseable JSON, a missing outbounds array or an outbound without a tag makes the
        // result unavailable.
        return runCatching {
            val old = JSONObject(previous)
            val new = JSONObject(next)
            // If tags repeat, associateBy keeps the last outbound for each tag.
            val oldOutbounds = old.getJSONArray("outbounds")
                .let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
                .associateBy { it.getString("tag") }
            val newOutbounds = new.getJSONArray("outbounds")
                .let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
                .associateBy { it.getString("tag") }
            val special = linkedMapOf(
                "auto-protection" to "main",
                "smart-youtube" to "youtube",
                "smart-ai" to "ai",
                "smart-content" to "content",
            )
            val parts = buildList {
                special.forEach { (tag, label) ->
                    if (canonical(oldOutbounds[tag]) != canonical(newOutbounds[tag])) add(label)
                }
                if ((oldOutbounds.keys + newOutbounds.keys).any { it !in special &&
                        canonical(oldOutbounds[it]) != canonical(newOutbounds[it]) }) add("catalog")
                if (listOf("routing", "dns", "inbounds", "policy").any {
                        canonical(old.opt(it)) != canonical(new.opt(it))
                    }) {
                    add("rules")
                }
            }.joinToString(",")
            // For example, a changed smart-ai outbound plus a changed dns section give "ai,rules".
            // Texts that differ only outside the checked parts give format-or-other.
            parts.ifBlank { if (previous == next) "unchanged" else "format-or-other" }
        }.getOrElse { "unavailable" }
    }
}
