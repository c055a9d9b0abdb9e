/*
 * Reads a JSON load report into a LoadsPayload holding a catalog hash, a set of active host keys
 * and per-host stats, then lays those stats over a list of server nodes. `parse` turns any
 * malformed input into an empty payload instead of throwing. `apply` matches each node to a stat
 * by its "host:port" key. `safeApply` returns null when the result would leave no node that is
 * both visible and healthy, so the caller can keep its current list.
 */
package best.itea.vpn.core.security

import best.itea.vpn.core.model.NodeType
import best.itea.vpn.core.model.ServerNode
import org.json.JSONObject

object NodeLoads {
    fun parse(raw: String): LoadsPayload {
        if (raw.isBlank()) {
            return LoadsPayload()
        }
        // Any exception during parsing discards everything read so far and yields an empty
        // payload.
        return try {
            val root = JSONObject(raw)
            // A missing catalog_hash becomes an empty string.
            val catalogHash = root.optString("catalog_hash", "")
            // A linked set keeps the server's order and drops blank and repeated entries.
            val activeHosts = linkedSetOf<String>()
            root.optJSONArray("active_hosts")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val h = arr.optString(i, "")
                    if (h.isNotBlank()) {
                        activeHosts.add(h)
                    }
                }
            }

            // With no hosts object, the active list is still returned so that `apply` can hide
            // inactive nodes.
            val hosts = root.optJSONObject("hosts")
                ?: return LoadsPayload(catalogHash, activeHosts)
            val parsed = linkedMapOf<String, HostLoadStat>()
            hosts.keys().forEach { key ->
                val host = hosts.optJSONObject(key) ?: return@forEach
                // Flags absent from the JSON stay null rather than false, so `apply` falls back to
                // the node's own values.
                parsed[key] = HostLoadStat(
                    online = host.optInt("online", 0),
                    healthy = host.optBoolean("healthy", true),
                    hidden = host.optBoolean("hidden", false),
                    cpu = host.optDouble("cpu", 0.0).toFloat(),
                    role = host.optString("role", ""),
                    isBs = if (host.has("is_bs")) host.optBoolean("is_bs") else null, isRu = if (host.has("is_ru")) host.optBoolean("is_ru") else null, noAds = if (host.has("no_ads")) host.optBoolean("no_ads") else null,
                )
            }
            LoadsPayload(catalogHash, activeHosts, parsed)
        } catch (_: Exception) {
            LoadsPayload()
        }
    }

    fun apply(nodes: List<ServerNode>, payload: LoadsPayload): List<ServerNode> {
        if (payload.isEmpty) {
            return nodes
        }
        return nodes.map { node ->
            val key = "${node.host}:${node.port}"
            val stat = payload.hosts[key]
            // An empty active list means no filtering, so every node counts as active.
            val inActiveList = payload.activeHosts.isEmpty() || key in payload.activeHosts
            if (stat != null) {
                val hidden = stat.hidden || !inActiveList
                // An explicit is_bs wins; otherwise a role of "bs" in any case, or the node
                // already being BS, makes it BS.
                val resolvedIsBs = stat.isBs ?: (stat.role.equals("bs", ignoreCase = true) || node.isBs())
                // A hidden node is always marked unhealthy, BS nodes take country code "BS", and a
                // blank role keeps the node's old role.
                node.copy(
                    type = if (resolvedIsBs) NodeType.BS else NodeType.REGULAR,
                    countryCode = if (resolvedIsBs) "BS" else node.countryCode,
                    onlineUsers = stat.online,
                    serverHealthy = stat.healthy && !hidden,
                    serverHidden = hidden,
                    cpuLoad = stat.cpu,
                    serverRole = stat.role.ifBlank { node.serverRole },
                    serverIsRu = stat.isRu ?: node.serverIsRu,
                    serverNoAds = stat.noAds ?: node.serverNoAds,
                )
            } else {
                // A node with no stats stays as it is while active; otherwise it is hidden and
                // marked unhealthy.
                if (inActiveList) node else node.copy(serverHealthy = false, serverHidden = true)
            }
        }
    }

    fun hasUsableNodes(nodes: List<ServerNode>): Boolean =
        nodes.any { !it.serverHidden && it.serverHealthy }

    /**
     * Empty node lists are returned unchanged; null means the overlay would hide or fail every
     * node.
     */
    fun safeApply(nodes: List<ServerNode>, payload: LoadsPayload): List<ServerNode>? {
        if (nodes.isEmpty() || payload.isEmpty) {
            return nodes
        }
        val applied = apply(nodes, payload)
        return applied.takeIf { hasUsableNodes(it) }
    }
}
