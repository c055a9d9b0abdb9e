/*
 * Turns a routing plan JSON with "outbounds", "dns" and "route" sections, plus a list of server
 * nodes, into an Xray client configuration. fromRoutingPlan builds the inbounds, outbounds, DNS
 * section and routing rules in turn. Each plan outbound tag becomes one Xray outbound: resolve
 * follows selector and urltest entries down to a concrete block, direct or vless definition, and
 * vless builds that node's user and stream settings. The plan's route rules are translated one by
 * one, and a rule for the youtube-probe inbound is placed ahead of them all. The object holds no
 * state between calls.
 */
package best.itea.vpn.core.config

import best.itea.vpn.core.model.ServerNode
import org.json.JSONArray
import org.json.JSONObject

object XrayConfig {
    fun fromRoutingPlan(plan: JSONObject, nodes: List<ServerNode>): JSONObject {
        // associateBy keeps the last definition when two share a tag, and a missing "outbounds"
        // array or "tag" field throws JSONException.
        val outboundDefinitions = plan.getJSONArray("outbounds").objects().associateBy { it.getString("tag") }
        val root = JSONObject()
        root.put("log", JSONObject().put("loglevel", "warning").put("access", "none"))
        root.put("inbounds", JSONArray().apply {
            // Only tun-in enables sniffing, so domain rules can match TUN traffic by the http, tls
            // or quic name it sees.
            listOf("tun-in" to ConfigBuilder.TUN_PROXY_PORT, "mixed-in" to ConfigBuilder.LOCAL_MIXED_PORT, "youtube-probe" to 20810).forEach { (tag, port) ->
                put(JSONObject()
                    .put("tag", tag).put("listen", "127.0.0.1").put("port", port).put("protocol", "socks")
                    .put("settings", JSONObject().put("auth", "noauth").put("udp", true).put("ip", "127.0.0.1"))
                    .put("sniffing", JSONObject()
                        .put("enabled", tag == "tun-in")
                        .put("destOverride", JSONArray(listOf("http", "tls", "quic")))
                        .put("routeOnly", false)
                    )
                )
            }
        })
        val protectionTag = "auto-protection"
        root.put("outbounds", JSONArray().apply {
            // auto-protection is emitted first, so Xray treats it as the default for traffic no
            // rule matches. A plan without this tag fails in resolve.
            put(outbound(nodes, outboundDefinitions, protectionTag))
            // The protection tag is skipped here so it is not emitted twice; the other tags follow
            // in map order.
            outboundDefinitions.keys.filter { it != protectionTag }.forEach { put(outbound(nodes, outboundDefinitions, it)) }
            // dns-out serves rules with the hijack-dns action and rejects queries that are not A
            // or AAAA.
            put(JSONObject().put("tag", "dns-out").put("protocol", "dns")
                .put("settings", JSONObject().put("nonIPQuery", "reject")))
        })
        val dns = plan.getJSONObject("dns")
        // first throws NoSuchElementException when no server carries the dns-remote or dns-direct
        // tag.
        val remoteAddress = dns.getJSONArray("servers").objects().first { it.getString("tag") == "dns-remote" }.getString("server")
        val directAddress = dns.getJSONArray("servers").objects().first { it.getString("tag") == "dns-direct" }.getString("server")
        val dnsServers = JSONArray().put(JSONObject().put("address", remoteAddress).put("skipFallback", false))
        // Only the first DNS rule's domain_suffix list is used; those domains go to the direct
        // server with skipFallback. With no first rule the remote server stands alone.
        dns.getJSONArray("rules").optJSONObject(0)?.optJSONArray("domain_suffix")?.let { suffixes ->
            dnsServers.put(JSONObject()
                .put("address", directAddress)
                .put("domains", suffixes(suffixes))
                .put("skipFallback", true)
            )
        }
        // Queries from Xray's own DNS module carry the dns-in tag, which the next two routing
        // rules match.
        root.put("dns", JSONObject().put("tag", "dns-in").put("queryStrategy", "UseIPv4")
            .put("disableFallbackIfMatch", true).put("servers", dnsServers))
        val routingRules = JSONArray()
        // These two rules precede every plan rule: queries to the direct DNS address leave
        // directly, and all other dns-in traffic uses auto-protection.
        routingRules.put(rule("direct")
            .put("inboundTag", JSONArray(listOf("dns-in")))
            .put("ip", JSONArray(listOf(directAddress))))
        routingRules.put(rule(protectionTag).put("inboundTag", JSONArray(listOf("dns-in"))))
        plan.getJSONObject("route").getJSONArray("rules").objects().forEach { source ->
            val action = source.optString("action")
            // sniff entries are dropped because sniffing is already set on the inbound.
            if (action == "sniff") return@forEach
            val target = when (action) {
                "hijack-dns" -> "dns-out"
                "reject" -> "block"
                else -> source.optString("outbound")
            }
            // A rule whose action is not hijack-dns or reject and which names no outbound is
            // skipped.
            if (target.isBlank()) return@forEach
            val item = rule(target)
            source.optJSONArray("inbound")?.let { item.put("inboundTag", it) }
            // For example ["example.com"] becomes ["domain:example.com"], which matches that
            // domain and its subdomains.
            source.optJSONArray("domain_suffix")?.let { item.put("domain", suffixes(it)) }
            source.optJSONArray("ip_cidr")?.let { item.put("ip", it) }
            // A later put on "ip" overwrites an earlier one, so ip_is_private and then ip_version
            // 6 replace any ip_cidr list; ::/0 matches every IPv6 address.
            if (source.optBoolean("ip_is_private")) item.put("ip", JSONArray(listOf("0.0.0.0/8", "10.0.0.0/8", "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12", "192.168.0.0/16", "100.64.0.0/10")))
            if (source.optInt("ip_version") == 6) item.put("ip", JSONArray(listOf("::/0")))
            // The value is stringified, so the number 53 becomes "53" and a range string passes
            // unchanged.
            if (source.has("port")) item.put("port", source.get("port").toString())
            if (source.has("network")) item.put("network", source.getString("network"))
            if (source.has("protocol")) item.put("protocol", JSONArray(listOf(source.getString("protocol"))))
            routingRules.put(item)
        }
        val youtubeRules = JSONArray()
        // Probe traffic uses smart-youtube only if some translated rule already targets that tag;
        // otherwise it uses auto-protection.
        val smartYoutube = routingRules.objects().any { it.optString("outboundTag") == "smart-youtube" }
        youtubeRules.put(rule(if (smartYoutube) "smart-youtube" else protectionTag)
            .put("inboundTag", JSONArray(listOf("youtube-probe"))))
        // The probe rule goes first so it is matched before any plan rule.
        routingRules.objects().forEach { youtubeRules.put(it) }
        root.put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", youtubeRules))
        // Level 0 is the level vless sets on every user, so these limits (in seconds) apply to all
        // outbound users.
        root.put("policy", JSONObject().put("levels", JSONObject().put("0", JSONObject()
            .put("handshake", 8).put("connIdle", 300).put("uplinkOnly", 30).put("downlinkOnly", 60))))
        root.put("stats", JSONObject())
        return root
    }

    private fun outbound(
        nodes: List<ServerNode>,
        definitions: Map<String, JSONObject>,
        tag: String
    ): JSONObject {
        // The emitted outbound keeps the requested tag, not the resolved one, so rules that name a
        // selector still find it.
        val target = resolve(definitions, tag)
        return when (target.getString("type")) {
            "block" -> JSONObject().put("protocol", "blackhole").put("settings", JSONObject()).put("tag", tag)
            "direct" -> JSONObject().put("protocol", "freedom")
                .put("settings", JSONObject().put("domainStrategy", "UseIPv4")).put("tag", tag)
            "vless" -> {
                // The node is found through its "node-<id>" tag; first throws if no node matches.
                val node = nodes.first { "node-${it.id}" == target.getString("tag") }
                vless(node).put("tag", tag)
            }
            else -> error("Неподдерживаемая цель Xray")
        }
    }

    // Follows selector defaults and the first urltest member down to a concrete outbound.
    private fun resolve(
        definitions: Map<String, JSONObject>,
        tag: String,
        visited: Set<String> = emptySet()
    ): JSONObject {
        // visited holds the tags on the current path; with selector A defaulting to B and B to A,
        // the second visit to A fails this check.
        check(tag !in visited) { "Цикл маршрутизации" }
        val current = definitions[tag] ?: error("Неизвестная цель маршрута")
        return when (current.getString("type")) {
            "selector" -> resolve(definitions, current.getString("default"), visited + tag)
            "urltest" -> resolve(definitions, current.getJSONArray("outbounds").getString(0), visited + tag)
            else -> current
        }
    }

    private fun rule(tag: String): JSONObject =
        JSONObject().put("type", "field").put("outboundTag", tag)

    fun vless(node: ServerNode): JSONObject {
        // A null result from normalizeTransport stops the build with an error.
        val network = ConfigBuilder.normalizeTransport(node.transportType) ?: error("Неподдерживаемый транспорт")
        val user = JSONObject().put("id", node.uuid).put("encryption", "none").put("level", 0)
        // flow is written only for tcp and only when the node sets one.
        if (network == "tcp" && node.flow.isNotBlank()) user.put("flow", node.flow)
        // The "http" transport is written under Xray's network name h2.
        val stream = JSONObject().put("network", if (network == "http") "h2" else network)
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", node.path.ifBlank { "/" })
                .put("headers", JSONObject().apply { if (node.hostHeader.isNotBlank()) put("Host", node.hostHeader) }))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", node.serviceName))
            "httpupgrade" -> stream.put("httpupgradeSettings", JSONObject()
                .put("path", node.path.ifBlank { "/" }).put("host", node.hostHeader.ifBlank { node.host }))
            "xhttp" -> {
                // A blank or invalid xhttpExtra becomes an empty object. Node fields win, and
                // extra supplies only defaults.
                val extra = runCatching { JSONObject(node.xhttpExtra) }.getOrDefault(JSONObject())
                stream.put("xhttpSettings", JSONObject()
                    .put("path", node.path.ifBlank { extra.optString("path", "/") })
                    .put("host", node.hostHeader.ifBlank { extra.optString("host") })
                    .put("mode", node.xhttpMode.ifBlank { extra.optString("mode", "auto") })
                    .put("extra", extra))
            }
            "http" -> stream.put("httpSettings", JSONObject()
                .put("path", node.path.ifBlank { "/" })
                .put("host", JSONArray(listOf(node.hostHeader.ifBlank { node.host }))))
        }
        val reality = ConfigBuilder.isValidRealityPublicKey(node.publicKey)
        // TLS is used for a Reality key, an explicit "tls", or, unless the link says "none",
        // port 443 or an SNI that differs from the host.
        val requestedTls = reality ||
            node.security.equals("tls", true) ||
            !node.security.equals("none", true) && (node.port == 443 ||
            (node.sni.isNotBlank() && node.sni != node.host))
        // reality also makes requestedTls true. Example: with security blank, port 443 and SNI
        // blank, the result is "tls" with serverName set to the host; with port 8443 and SNI equal
        // to the host, it is "none".
        stream.put("security", when {
            reality -> "reality"
            requestedTls -> "tls"
            else -> "none"
        })
        if (requestedTls) {
            val tlsSettings = JSONObject()
                .put("serverName", node.sni.ifBlank { node.host })
                .put("fingerprint", node.fingerprint.ifBlank { "chrome" })
            // "h2, http/1.1" becomes ["h2","http/1.1"]; a blank value writes no alpn.
            val alpn = node.alpn.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            if (alpn.isNotEmpty()) tlsSettings.put("alpn", JSONArray(alpn))
            if (reality) tlsSettings.put("publicKey", node.publicKey.trim()).put("shortId", node.shortId.trim())
            // The same settings object goes under realitySettings when a Reality key is valid, and
            // under tlsSettings otherwise.
            stream.put(if (reality) "realitySettings" else "tlsSettings", tlsSettings)
        }
        // Each vless outbound has a single server with a single user, and multiplexing is turned
        // off.
        return JSONObject()
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                .put("address", node.host).put("port", node.port).put("users", JSONArray().put(user)))))
            .put("streamSettings", stream)
            .put("mux", JSONObject().put("enabled", false))
    }

    /**
     * getJSONObject throws if an element is not an object.
     */
    private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

    /**
     * Adds the "domain:" prefix so each suffix also matches its subdomains in Xray.
     */
    private fun suffixes(a: JSONArray): JSONArray =
        JSONArray(List(a.length()) { "domain:" + a.getString(it) })
}
