/*
 * Turns a list of VLESS server nodes, plus a remote client config, into a JSON proxy configuration
 * built from DNS, inbound, outbound and route sections. applyRemoteConfig must run first to
 * install the remote config and merge its domain lists, because buildRoutingPlan reads that shared
 * state each time it runs. buildRoutingPlan filters nodes with isNodeUsable and emits one outbound
 * per node, tagged "node-<id>". It then adds urltest pools and per-service selectors chosen with
 * FailoverController, and the rules that point domains at them. buildConfig passes that plan and
 * the nodes to XrayConfig.fromRoutingPlan.
 */
package best.itea.vpn.core.config

import best.itea.vpn.core.model.RemoteClientConfig
import best.itea.vpn.core.model.RoutingMode
import best.itea.vpn.core.model.ServerNode
import best.itea.vpn.core.network.FailoverController
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

object ConfigBuilder {
    /**
     * Starts as a default RemoteClientConfig, so a build made before applyRemoteConfig uses its
     * values. It is volatile, so a build on another thread sees the latest config.
     */
    @Volatile private var remoteConfig: RemoteClientConfig = RemoteClientConfig()
    /**
     * Clamps the remote MTU to 1280..1500, so 9000 becomes 1500 and 0 becomes 1280.
     */
    fun tunMtu(): Int = remoteConfig.tunMtu.coerceIn(1280, 1500)

    /**
     * Built-in AI service domains. applyRemoteConfig only appends to this list, so remote config
     * can add entries but never drop these.
     */
    val DEFAULT_AI_DOMAINS = listOf(
        "openai.com", "chatgpt.com", "oaistatic.com", "oaiusercontent.com", "auth0.openai.com", "sora.com",
        "anthropic.com", "claude.ai", "claudeusercontent.com",
        "gemini.google.com", "bard.google.com", "aistudio.google.com", "generativelanguage.googleapis.com",
        "notebooklm.google.com", "makersuite.google.com", "alkalimakersuite-pa.clients6.google.com", "proactivebackend-pa.googleapis.com",
        "deepseek.com", "chat.deepseek.com", "api.deepseek.com",
        "perplexity.ai", "grok.com", "x.ai", "copilot.microsoft.com", "meta.ai"
    )
    val DEFAULT_YOUTUBE_DOMAINS = listOf(
        "youtube.com", "googlevideo.com", "youtu.be", "ytimg.com", "ggpht.com",
        "yt3.ggpht.com", "gvt1.com", "gvt2.com", "yt.be",
        "youtube.googleapis.com", "youtubei.googleapis.com",
        "youtube-nocookie.com", "youtubekids.com"
    )
    val DEFAULT_CONTENT_DOMAINS = listOf(
        "pornhub.com", "phncdn.com", "pornhubpremium.com",
        "xvideos.com", "xvideos-cdn.com", "xv-ru.com",
        "xnxx.com", "xnxx-cdn.com", "redtube.com",
        "youporn.com", "tube8.com",
        "xhamster.com", "xhcdn.com",
        "eporner.com", "hqporner.com",
        "spankbang.com", "beeg.com", "tnaflix.com",
        "chaturbate.com", "stripchat.com", "bongacams.com", "camsoda.com",
        "brazzers.com", "bangbros.com", "realitykings.com"
    )

    /**
     * Current merged lists read by the route rules. They can only be replaced through
     * applyRemoteConfig, and they are volatile so a new list is seen across threads.
     */
    @Volatile var AI_DOMAINS: List<String> = DEFAULT_AI_DOMAINS
        private set
    @Volatile var YOUTUBE_DOMAINS: List<String> = DEFAULT_YOUTUBE_DOMAINS
        private set
    @Volatile var CONTENT_DOMAINS: List<String> = DEFAULT_CONTENT_DOMAINS
        private set

    /**
     * Domains resolved through dns-direct and routed to the direct outbound when
     * enableDirectRuRouting is set. Remote config can both add to and exclude from this list.
     */
    private val DEFAULT_DIRECT_DOMAINS = listOf(
        "sberbank.ru", "sber.ru", "sberbank.com", "sbrf.ru",
        "online.sberbank.ru",
        "tbank.ru", "tinkoff.ru", "acdn.tinkoff.ru",
        "vtb.ru", "online.vtb.ru",
        "alfabank.ru", "click.alfabank.ru",
        "raiffeisen.ru", "gazprombank.ru", "rshb.ru", "psbank.ru",
        "open.ru", "mkb.ru", "sovcombank.ru", "pochtabank.ru",
        "yoomoney.ru", "qiwi.com", "mironline.ru",
        "cbr.ru", "nspk.ru", "sbp.nspk.ru", "mir-connect.ru", "sbp.ru",
        "gosuslugi.ru", "esia.gosuslugi.ru", "nalog.gov.ru", "nalog.ru", "gov.ru",
        "mos.ru", "pfr.gov.ru", "fssp.gov.ru", "mvd.ru", "rosreestr.gov.ru",
        "wildberries.ru", "wb.ru", "ozon.ru", "market.yandex.ru", "megamarket.ru",
        "sbermarket.ru", "avito.ru", "aliexpress.ru",
        "samokat.ru", "vprok.ru", "kuper.ru",
        "dns-shop.ru", "mvideo.ru", "citilink.ru", "lamoda.ru",
        "cian.ru", "domclick.ru", "auto.ru", "drom.ru", "hh.ru", "2gis.ru",
        "yandex.ru", "ya.ru", "yandex.net", "yastatic.net", "yandex.com",
        "yandex.by", "yandex.kz", "yandex.st", "naydex.net", "clck.ru", "yccdn.ru",
        "dzen.ru", "kinopoisk.ru", "music.yandex.ru",
        "vk.com", "vk.ru", "vkvideo.ru", "userapi.com", "vk-cdn.net",
        "mail.ru", "ok.ru", "rambler.ru", "mts.ru", "beeline.ru", "megafon.ru", "tele2.ru",
        "rutube.ru", "ivi.ru", "okko.tv", "premier.one", "smotrim.ru", "1tv.ru"
    )

    /**
     * Reads remoteConfig once so that the exclusions and the extra domains come from the same
     * config. Both sides are lowercased and trimmed before comparing, so an exclusion of " VK.com
     * " removes "vk.com". Blank entries are dropped and duplicates keep their first position.
     */
    private fun effectiveDirectDomains(): List<String> {
        val config = remoteConfig
        val excluded = config.excludedDirectDomains
            .map { it.lowercase().trim() }
            .toSet()
        return (DEFAULT_DIRECT_DOMAINS + config.extraDirectDomains)
            .map { it.lowercase().trim() }
            .filter { it.isNotEmpty() && it !in excluded }
            .distinct()
    }

    /**
     * Stores the config before rebuilding the lists, so any later build reads both together. Each
     * list is defaults plus remote entries, lowercased, trimmed, with blanks and duplicates
     * removed. FailoverController then gets the same config for its weights.
     */
    fun applyRemoteConfig(cfg: RemoteClientConfig) {
        remoteConfig = cfg
        AI_DOMAINS = (DEFAULT_AI_DOMAINS + cfg.aiDomains)
            .map { it.lowercase().trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        YOUTUBE_DOMAINS = (DEFAULT_YOUTUBE_DOMAINS + cfg.youtubeDomains)
            .map { it.lowercase().trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        CONTENT_DOMAINS = (DEFAULT_CONTENT_DOMAINS + cfg.contentDomains)
            .map { it.lowercase().trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        FailoverController.updateDynamicWeights(cfg)
    }

    /**
     * A node is usable only if it is not hidden, has a host and uuid, has a port in 1..65535, and
     * uses a transport that normalizeTransport recognises. Every outbound, pool and selector in
     * the plan draws only from nodes that pass this check.
     */
    fun isNodeUsable(node: ServerNode): Boolean {
        return !node.serverHidden &&
            node.host.isNotBlank() &&
            node.uuid.isNotBlank() &&
            node.port in 1..65535 &&
            isTransportSupported(node.transportType)
    }

    /**
     * Public entry point. It builds the routing plan string, parses it back into a JSONObject,
     * hands it with the original nodes to XrayConfig.fromRoutingPlan, and pretty-prints the result
     * with an indent of 2.
     */
    fun buildConfig(
        nodes: List<ServerNode>,
        selectedNodeId: String? = null,
        routingMode: RoutingMode = RoutingMode.AUTO_FAILOVER,
        enableDirectRuRouting: Boolean = true,
        isBsActive: Boolean = false,
        aiNodeId: String? = null,
        youtubeNodeId: String? = null,
        contentNodeId: String? = null
    ): String {
        return XrayConfig.fromRoutingPlan(
            JSONObject(
                buildRoutingPlan(
                    nodes = nodes,
                    selectedNodeId = selectedNodeId,
                    routingMode = routingMode,
                    enableDirectRuRouting = enableDirectRuRouting,
                    isBsActive = isBsActive,
                    aiNodeId = aiNodeId,
                    youtubeNodeId = youtubeNodeId,
                    contentNodeId = contentNodeId
                )
            ),
            nodes
        ).toString(2)
    }

    /**
     * Selector targets are always either node tags, pool tags or "direct". A pool tag such as
     * "bs-auto" is used only when that pool is non-empty, because addUrltest skips empty pools and
     * the tag would otherwise point at nothing.
     */
    internal fun buildRoutingPlan(
        nodes: List<ServerNode>,
        selectedNodeId: String? = null,
        routingMode: RoutingMode = RoutingMode.AUTO_FAILOVER,
        enableDirectRuRouting: Boolean = true,
        isBsActive: Boolean = false,
        aiNodeId: String? = null,
        youtubeNodeId: String? = null,
        contentNodeId: String? = null
    ): String {
        // Takes one snapshot of remoteConfig so the whole plan is built from a single config, even
        // if applyRemoteConfig runs in the middle of a build.
        val rc = remoteConfig
        // Blank remote DNS, direct DNS or test URL values fall back to built-in defaults.
        val remoteDns = rc.remoteDns.ifBlank { "1.1.1.1" }
        val directDns = rc.directDns.ifBlank { "77.88.8.8" }
        val testUrl = rc.testUrl.ifBlank { DEFAULT_TEST_URL }
        val directDomains = effectiveDirectDomains()

        val root = JSONObject().apply {
            put("log", JSONObject().apply {
                put("disabled", false)
                put("level", "warn")
                put("output", "box.log")
                put("timestamp", true)
            })
            // The cache file is turned off explicitly.
            put("experimental", JSONObject().apply {
                put("cache_file", JSONObject().apply {
                    put("enabled", false)
                })
            })
        }

        root.put("dns", JSONObject().apply {
            put("servers", JSONArray().apply {
                // Remote DNS queries leave through the auto-protection selector, so every routing
                // mode must define that tag.
                put(JSONObject().apply { put("tag", "dns-remote"); put("type", "udp"); put("server", remoteDns); put("detour", "auto-protection") })
                put(JSONObject().apply { put("tag", "dns-direct"); put("type", "udp"); put("server", directDns) })
                put(JSONObject().apply { put("tag", "dns-local"); put("type", "local") })
            })
            put("rules", JSONArray().apply {
                // Listed direct domains resolve through dns-direct only when direct routing is
                // enabled. Everything else falls to dns-remote, and only IPv4 answers are
                // requested.
                if (enableDirectRuRouting && directDomains.isNotEmpty())
                    put(JSONObject().apply { put("domain_suffix", JSONArray(directDomains)); put("server", "dns-direct") })
            })
            put("final", "dns-remote")
            put("strategy", "ipv4_only")
        })

        root.put("inbounds", JSONArray().apply {
            // Both inbounds listen on loopback only. The tun-in inbound is the one the tun-only
            // rules target, while mixed-in traffic skips those rules and ends at the route's final
            // outbound.
            put(JSONObject().apply { put("type", "mixed"); put("tag", "tun-in"); put("listen", "127.0.0.1"); put("listen_port", TUN_PROXY_PORT) })
            put(JSONObject().apply { put("type", "mixed"); put("tag", "mixed-in"); put("listen", "127.0.0.1"); put("listen_port", LOCAL_MIXED_PORT) })
        })

        val outbounds = JSONArray()

        // Sorting by id keeps the order of outbounds and pool members stable for the same input.
        val usableNodes = nodes.filter { isNodeUsable(it) }.sortedBy { it.id }
        val bsNodes = FailoverController.filterBsNodes(usableNodes)
        val regularNodes = FailoverController.filterRegularNodes(usableNodes, bsNodes)

        // Every usable node gets an outbound here, so any "node-<id>" tag used later refers to an
        // outbound that exists.
        usableNodes.forEach { outbounds.put(buildVlessOutbound(it)) }

        val bestBs = FailoverController.pickBestBsNode(usableNodes)
        val bestGeneral = FailoverController.pickBestGeneralNonBsNode(usableNodes)

        // The regular pool prefers non-RU nodes and falls back to all regular nodes only when none
        // are non-RU. The YouTube pool holds the regular nodes that are RU or no-ads.
        val nonRuRegular = regularNodes.filterNot { it.isRuNode() }
        val primaryRegularNodes = nonRuRegular.ifEmpty { regularNodes }
        val youtubeNodes = regularNodes.filter { it.isRuNode() || it.isNoAdsNode() }

        addUrltest(outbounds, testUrl, "regular-auto", primaryRegularNodes)
        // The YouTube pool is re-tested every 3 minutes with a tolerance of 50. The other two
        // pools use the defaults of 45s and 40.
        addUrltest(outbounds, testUrl, "youtube-auto", youtubeNodes, interval = "3m", tolerance = 50)
        addUrltest(outbounds, testUrl, "bs-auto", bsNodes)

        val hasRegularPool = primaryRegularNodes.isNotEmpty()
        val hasYoutubePool = youtubeNodes.isNotEmpty()
        val hasBsPool = bsNodes.isNotEmpty()

        // Selected BS node if it is alive, otherwise the best BS node, the BS pool or direct
        val selectedBs = bsNodes.find { it.id == selectedNodeId && it.isAlive() } ?: bestBs
        // For example, if no BS node is chosen but the BS pool is non-empty, the target is
        // "bs-auto". With no BS nodes at all it is "direct".
        val bsTarget = selectedBs?.let { "node-${it.id}" } ?: if (hasBsPool) "bs-auto" else "direct"

        // While BS is active, AI traffic follows the BS target. Otherwise the requested aiNodeId
        // is honoured only for a regular, non-RU node, with pickBestAiNode as the fallback. A null
        // result means no smart-ai selector is written.
        val aiTarget = if (isBsActive) bsTarget else {
            val specificAi = regularNodes.find { it.id == aiNodeId && !it.isRuNode() }
            val selectedAi = specificAi ?: FailoverController.pickBestAiNode(usableNodes)
            selectedAi?.let { "node-${it.id}" }
        }
        if (aiTarget != null) {
            outbounds.put(JSONObject().apply {
                put("type", "selector"); put("tag", "smart-ai")
                put("outbounds", JSONArray(listOf(aiTarget))); put("default", aiTarget)
            })
        }

        // The YouTube target is never null. Without BS it goes, in order, to the requested node
        // from the YouTube pool, the best YouTube node, the YouTube pool, the regular pool, and
        // finally "direct".
        val youtubeTarget = if (isBsActive) {
            bsTarget
        } else {
            val specifiedYoutube = youtubeNodes.find { it.id == youtubeNodeId }
            val selectedYoutube = specifiedYoutube ?: FailoverController.pickBestYoutubeNode(usableNodes)
            when {
                selectedYoutube != null -> "node-${selectedYoutube.id}"
                hasYoutubePool -> "youtube-auto"
                hasRegularPool -> "regular-auto"
                else -> "direct"
            }
        }
        outbounds.put(JSONObject().apply {
            put("type", "selector"); put("tag", "smart-youtube")
            // The chosen target comes first and becomes the default, and the pools follow as
            // alternatives. distinct() keeps a pool that is already the target from being listed
            // twice. While BS is active the list holds only the BS target.
            val youtubeTargets = listOfNotNull(
                youtubeTarget,
                "youtube-auto".takeIf { !isBsActive && hasYoutubePool },
                "regular-auto".takeIf { !isBsActive && hasRegularPool }
            ).distinct()
            put("outbounds", JSONArray(youtubeTargets)); put("default", youtubeTargets.first())
        })

        val contentTarget = if (isBsActive) {
            bsTarget
        } else {
            // The requested content node must be regular, non-RU, and its lowercased name must
            // contain neither "франц" nor "france". Otherwise it falls back to pickBestNonFrNode
            // and then to aiTarget, so the result may still be null.
            val specifiedContent = regularNodes.find { it.id == contentNodeId && !it.isRuNode() && !it.name.lowercase().let { n -> n.contains("франц") || n.contains("france") } }
            val selectedContent = specifiedContent ?: FailoverController.pickBestNonFrNode(usableNodes)
            selectedContent?.let { "node-${it.id}" } ?: aiTarget
        }
        if (contentTarget != null) {
            outbounds.put(JSONObject().apply {
                put("type", "selector"); put("tag", "smart-content")
                put("outbounds", JSONArray(listOf(contentTarget))); put("default", contentTarget)
            })
        }

        // Each routing mode builds a selector tagged "auto-protection". It is referenced by the
        // dns-remote detour, the catch-all tun rule and the route's final outbound.
        val base = JSONObject()
        val defaultSelectors = ArrayList<String>()
        when (routingMode) {
            RoutingMode.AUTO_FAILOVER -> {
                if (isBsActive) {
                    defaultSelectors += bsTarget
                    if (hasBsPool) defaultSelectors += "bs-auto"
                } else {
                    // The user's selectedNodeId is used as primary only when
                    // FailoverController.isValidPrimary accepts it against bestGeneral. For
                    // example, a valid selected node 7 with a regular pool gives ["node-7",
                    // "regular-auto"], with node-7 as the default.
                    val primary = regularNodes
                        .find { it.id == selectedNodeId && FailoverController.isValidPrimary(it, false, bestGeneral) }
                        ?: bestGeneral
                    primary?.let { defaultSelectors += "node-${it.id}" }
                    if (hasRegularPool) defaultSelectors += "regular-auto"
                }
                // Falls back to "direct" so the selector always has at least one member to use as
                // its default.
                if (defaultSelectors.isEmpty()) defaultSelectors += "direct"
                base.put("type", "selector")
                base.put("tag", "auto-protection")
                base.put("outbounds", JSONArray(defaultSelectors.distinct()))
                base.put("default", defaultSelectors.first())
            }
            // ALWAYS_BS ignores selectedNodeId and isBsActive. It routes to the best BS node, then
            // the BS pool, then the regular pool, then direct.
            RoutingMode.ALWAYS_BS -> {
                val target = when {
                    bestBs != null -> "node-${bestBs.id}"
                    hasBsPool -> "bs-auto"
                    hasRegularPool -> "regular-auto"
                    else -> "direct"
                }
                base.put("type", "selector"); base.put("tag", "auto-protection")
                base.put("outbounds", JSONArray(listOf(target))); base.put("default", target)
            }
            RoutingMode.MANUAL -> {
                // In MANUAL mode the selected node may be any usable node, BS or regular. An
                // unknown or empty id falls back to the regular pool, or to direct.
                val chosenNode = usableNodes.find { it.id == selectedNodeId }
                val baseTarget = when {
                    !selectedNodeId.isNullOrEmpty() && chosenNode != null -> "node-$selectedNodeId"
                    hasRegularPool -> "regular-auto"
                    else -> "direct"
                }
                base.put("type", "selector"); base.put("tag", "auto-protection")
                base.put("outbounds", JSONArray(listOf(baseTarget))); base.put("default", baseTarget)
            }
        }
        outbounds.put(base)

        // The direct and block outbounds are always present because the route rules refer to them
        // by tag.
        outbounds.put(JSONObject().apply { put("type", "direct"); put("tag", "direct") })
        outbounds.put(JSONObject().apply { put("type", "block"); put("tag", "block") })
        root.put("outbounds", outbounds)

        root.put("route", JSONObject().apply {
            // Rules are checked in order and the first match wins, so the tun-only reject and
            // hijack rules must stay ahead of the domain rules.
            put("rules", JSONArray().apply {
                // On tun-in this rejects IPv6, UDP 443 and port 853, and hands port 53 to the DNS
                // hijack. Rejecting UDP 443 makes HTTPS over QUIC fall back to TCP.
                put(JSONObject().apply { put("inbound", JSONArray(listOf("tun-in"))); put("ip_version", 6); put("action", "reject"); put("no_drop", true) })
                put(JSONObject().apply { put("inbound", JSONArray(listOf("tun-in"))); put("network", "udp"); put("port", 443); put("action", "reject"); put("no_drop", true) })
                put(JSONObject().apply { put("inbound", JSONArray(listOf("tun-in"))); put("port", 853); put("action", "reject"); put("no_drop", true) })
                put(JSONObject().apply { put("inbound", JSONArray(listOf("tun-in"))); put("port", 53); put("action", "hijack-dns") })
                // Sniffing must come before the protocol rules below, because the dns and quic
                // protocol matches depend on what it detects within 300ms.
                put(JSONObject().apply { put("inbound", JSONArray(listOf("tun-in"))); put("action", "sniff"); put("timeout", "300ms") })
                put(JSONObject().apply { put("inbound", JSONArray(listOf("tun-in"))); put("protocol", "dns"); put("action", "hijack-dns") })
                put(JSONObject().apply { put("inbound", JSONArray(listOf("tun-in"))); put("protocol", "quic"); put("action", "reject"); put("no_drop", true) })
                // Private addresses and the two listed addresses always go direct, ahead of any
                // domain rule.
                put(JSONObject().apply { put("ip_is_private", true); put("outbound", "direct") })
                put(JSONObject().apply { put("ip_cidr", JSONArray(listOf("77.88.8.8/32", "77.88.8.1/32"))); put("outbound", "direct") })
                // Extra blocked domains are normalized like the other lists and placed before the
                // direct rule, so a suffix that is both blocked and direct is blocked.
                val extraBlocked = rc.extraBlockedDomains.map { it.lowercase().trim() }.filter { it.isNotEmpty() }.distinct()
                if (extraBlocked.isNotEmpty())
                    put(JSONObject().apply { put("domain_suffix", JSONArray(extraBlocked)); put("outbound", "block") })
                // Direct domains come before the service rules, so a domain listed both as direct
                // and as AI goes direct.
                if (enableDirectRuRouting && directDomains.isNotEmpty())
                    put(JSONObject().apply { put("domain_suffix", JSONArray(directDomains)); put("outbound", "direct") })

                // Service-specific routing exists only in AUTO_FAILOVER mode while BS is inactive.
                // In every other case those domains fall through to auto-protection.
                if (routingMode == RoutingMode.AUTO_FAILOVER && !isBsActive) {
                    put(JSONObject().apply {
                        put("domain_suffix", JSONArray(AI_DOMAINS))
                        // AI domains are rejected rather than sent to the default route when no AI
                        // target could be chosen.
                        if (aiTarget != null) put("outbound", "smart-ai")
                        else { put("action", "reject"); put("no_drop", true) }
                    })
                    put(JSONObject().apply { put("domain_suffix", JSONArray(YOUTUBE_DOMAINS)); put("outbound", "smart-youtube") })
                    // The content rule is written only when the smart-content selector exists, so
                    // the rule never names a missing tag.
                    if (contentTarget != null) {
                        put(JSONObject().apply { put("domain_suffix", JSONArray(CONTENT_DOMAINS)); put("outbound", "smart-content") })
                    }
                }
                // Any tun traffic left sends through auto-protection. Traffic from mixed-in
                // reaches the same outbound through "final".
                put(JSONObject().apply { put("inbound", JSONArray(listOf("tun-in"))); put("outbound", "auto-protection") })
            })
            // Domain names that need resolving on the way out, such as node hosts, use dns-direct
            // rather than the remote resolver that itself depends on auto-protection.
            put("default_domain_resolver", "dns-direct")
            put("auto_detect_interface", true)
            put("final", "auto-protection")
        })
        return root.toString(2)
    }

    /**
     * Writes nothing for an empty node list, which is why the callers track pool presence
     * separately before they reference these tags.
     */
    private fun addUrltest(
        array: JSONArray,
        testUrl: String,
        tag: String,
        nodes: List<ServerNode>,
        interval: String = "45s",
        tolerance: Int = 40,
    ) {
        if (nodes.isEmpty()) return
        array.put(JSONObject().apply {
            put("type", "urltest"); put("tag", tag)
            put("outbounds", JSONArray(nodes.map { "node-${it.id}" }))
            put("url", testUrl); put("interval", interval); put("tolerance", tolerance)
        })
    }

    /**
     * A key passes only if it is 42 to 45 characters after trimming and decodes to exactly 32
     * bytes with either the URL-safe or the standard alphabet. For example, 43 characters get (4 -
     * 43 % 4) % 4 = 1 "=" and decode to 32 bytes, while 42 characters get two "=" and decode to 31
     * bytes, so they fail.
     */
    fun isValidRealityPublicKey(key: String?): Boolean {
        if (key.isNullOrBlank()) return false
        val clean = key.trim()
        if (clean.length !in 42..45) return false
        val padding = (4 - clean.length % 4) % 4
        val padded = clean + "=".repeat(padding)
        return try {
            Base64.getUrlDecoder().decode(padded).size == 32
        } catch (_: Exception) {
            try {
                Base64.getDecoder().decode(padded).size == 32
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * Builds the "node-<id>" outbound that every pool and selector refers to. The transport comes
     * from normalizeTransport, and an unrecognised value falls back to plain tcp.
     */
    private fun buildVlessOutbound(n: ServerNode): JSONObject {
        val out = JSONObject().apply {
            put("type", "vless"); put("tag", "node-${n.id}")
            put("server", n.host); put("server_port", n.port); put("uuid", n.uuid)
            put("packet_encoding", "xudp")
        }

        val transportType = normalizeTransport(n.transportType) ?: "tcp"

        when (transportType) {
            "ws" -> out.put("transport", JSONObject().apply {
                put("type", "ws"); if (n.path.isNotBlank()) put("path", n.path)
                if (n.hostHeader.isNotBlank()) put("headers", JSONObject().apply { put("Host", n.hostHeader) })
            })
            "grpc" -> out.put("transport", JSONObject().apply {
                put("type", "grpc"); if (n.serviceName.isNotBlank()) put("service_name", n.serviceName)
            })
            "httpupgrade", "http" -> out.put("transport", JSONObject().apply {
                put("type", transportType)
                if (n.path.isNotBlank()) put("path", n.path)
                if (n.hostHeader.isNotBlank()) put("host", JSONArray(listOf(n.hostHeader)))
            })
            "xhttp" -> out.put("transport", buildXhttpTransport(n))
        }
        // Flow is written only for tcp transport.
        if (transportType == "tcp" && !n.flow.isNullOrBlank()) out.put("flow", n.flow)

        // For example, with empty security on port 443 TLS is enabled, with security "none" on
        // port 443 and no reality key it is not, and on port 8443 with an SNI different from the
        // host it is enabled.
        val hasReality = isValidRealityPublicKey(n.publicKey)
        // TLS is turned on by a valid reality key, explicit "tls", or, unless the link says
        // "none", port 443 or an SNI that differs from the host.
        val needsTls = hasReality || n.security.equals("tls", ignoreCase = true) ||
            !n.security.equals("none", ignoreCase = true) && (n.port == 443 ||
            (!n.sni.isNullOrBlank() && n.sni != n.host))
        if (needsTls) {
            out.put("tls", JSONObject().apply {
                put("enabled", true)
                // The SNI falls back to the host. The uTLS fingerprint falls back to "chrome".
                put("server_name", if (!n.sni.isNullOrBlank()) n.sni else n.host)
                if (transportType == "xhttp") {
                    // ALPN is taken from a comma-separated string and written only for xhttp, with
                    // blank entries removed.
                    val alpn = n.alpn.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    if (alpn.isNotEmpty()) put("alpn", JSONArray(alpn))
                }
                put("utls", JSONObject().apply { put("enabled", true); put("fingerprint", if (!n.fingerprint.isNullOrBlank()) n.fingerprint else "chrome") })
                if (hasReality) {
                    put("reality", JSONObject().apply {
                        put("enabled", true); put("public_key", n.publicKey.trim())
                        if (!n.shortId.isNullOrBlank()) put("short_id", n.shortId.trim())
                    })
                }
            })
        }
        return out
    }

    /**
     * Maps aliases to one canonical transport name. Null, blank, "raw" and "none" all mean "tcp",
     * "gun" means "grpc", "websocket" means "ws" and "splithttp" means "xhttp". Anything else,
     * including "http", returns null and makes the node unusable.
     */
    fun normalizeTransport(raw: String?): String? {
        return when (raw?.trim()?.lowercase().orEmpty()) {
            "", "tcp", "raw", "none" -> "tcp"
            "gun", "grpc" -> "grpc"
            "ws", "websocket" -> "ws"
            "httpupgrade" -> "httpupgrade"
            "xhttp", "splithttp" -> "xhttp"
            else -> null
        }
    }

    fun isTransportSupported(raw: String?): Boolean = normalizeTransport(raw) != null

    /**
     * Turns a range written in any of several shapes into a "from-to" or single-number string, or
     * null when the value amounts to zero. 512 becomes "512", a string "0-0" becomes null,
     * {"from":100} becomes "100-100", and [10,20] becomes "10-20". Non-positive numbers and arrays
     * whose length is not 2 give null.
     */
    private fun xrayRange(value: Any?): String? {
        return when (value) {
            null, JSONObject.NULL -> null
            is Number -> value.toLong().takeIf { it > 0L }?.toString()
            is String -> value.trim().takeIf { it.isNotEmpty() && it != "0" && it != "0-0" }
            is JSONObject -> {
                val from = value.optLong("from", 0L)
                val to = value.optLong("to", from)
                if (from > 0L || to > 0L) "$from-$to" else null
            }
            is JSONArray -> if (value.length() == 2) {
                val from = value.optLong(0, 0L); val to = value.optLong(1, 0L)
                if (from > 0L || to > 0L) "$from-$to" else null
            } else null
            else -> null
        }
    }

    /**
     * Missing or unparsable xhttpExtra JSON leaves an empty object instead of failing. The node's
     * own host, path and mode win over the values in extra, and mode ends up "auto" when both are
     * blank.
     */
    fun buildXhttpTransport(node: ServerNode): JSONObject {
        val extra = runCatching { if (node.xhttpExtra.isNotBlank()) JSONObject(node.xhttpExtra) else JSONObject() }.getOrDefault(JSONObject())
        val transport = JSONObject().apply { put("type", "xhttp") }

        val host = node.hostHeader.ifBlank { extra.optString("host", "") }
        if (host.isNotBlank()) transport.put("host", host)
        val path = node.path.ifBlank { extra.optString("path", "") }
        if (path.isNotBlank()) transport.put("path", path)

        transport.put("mode", node.xhttpMode.ifBlank { extra.optString("mode", "") }.ifBlank { "auto" })

        // Each map pairs a camelCase key read from extra with the snake_case key written to the
        // transport. Blank strings and zero ranges are skipped, and booleans are written only when
        // true.
        XHTTP_STRING_KEYS.forEach { (srcKey, dstKey) ->
            extra.optString(srcKey, "").trim().takeIf { it.isNotEmpty() }?.let { transport.put(dstKey, it) }
        }
        XHTTP_RANGE_KEYS.forEach { (srcKey, dstKey) ->
            xrayRange(extra.opt(srcKey))?.let { transport.put(dstKey, it) }
        }
        XHTTP_BOOL_KEYS.forEach { (srcKey, dstKey) ->
            if (extra.optBoolean(srcKey, false)) transport.put(dstKey, true)
        }

        // Headers with blank names or values are dropped, and optString turns non-string values
        // into text. An object that ends up empty is not written.
        extra.optJSONObject("headers")?.let { headerObj ->
            val headers = JSONObject()
            headerObj.keys().forEach { key ->
                val value = headerObj.optString(key, "")
                if (key.isNotBlank() && value.isNotBlank()) headers.put(key, value)
            }
            if (headers.length() > 0) transport.put("headers", headers)
        }

        extra.optJSONObject("xmux")?.let { xmux ->
            val out = JSONObject()
            XMUX_RANGE_KEYS.forEach { (srcKey, dstKey) ->
                xrayRange(xmux.opt(srcKey))?.let { out.put(dstKey, it) }
            }
            // The keep-alive period is copied whenever it is non-zero, including negative values.
            // An xmux object with nothing copied is omitted.
            val keepAlivePeriod = xmux.optLong("hKeepAlivePeriod", 0L)
            if (keepAlivePeriod != 0L) out.put("h_keep_alive_period", keepAlivePeriod)
            if (out.length() > 0) transport.put("xmux", out)
        }
        return transport
    }

    /**
     * Loopback ports for the mixed-in and tun-in inbounds.
     */
    const val LOCAL_MIXED_PORT = 20808
    const val TUN_PROXY_PORT = 20809
    private const val DEFAULT_TEST_URL = "http://www.gstatic.com/generate_204"

    private val XHTTP_STRING_KEYS = mapOf(
        "xPaddingKey" to "x_padding_key", "xPaddingHeader" to "x_padding_header",
        "xPaddingPlacement" to "x_padding_placement", "xPaddingMethod" to "x_padding_method",
        "sessionPlacement" to "session_placement", "sessionKey" to "session_key",
        "seqPlacement" to "seq_placement", "seqKey" to "seq_key",
        "uplinkDataPlacement" to "uplink_data_placement", "uplinkDataKey" to "uplink_data_key",
        "uplinkHTTPMethod" to "uplink_http_method"
    )
    private val XHTTP_RANGE_KEYS = mapOf(
        "xPaddingBytes" to "x_padding_bytes", "uplinkChunkSize" to "uplink_chunk_size",
        "scMaxEachPostBytes" to "sc_max_each_post_bytes",
        "scMinPostsIntervalMs" to "sc_min_posts_interval_ms"
    )
    private val XHTTP_BOOL_KEYS = mapOf(
        "xPaddingObfsMode" to "x_padding_obfs_mode", "noGRPCHeader" to "no_grpc_header"
    )
    private val XMUX_RANGE_KEYS = mapOf(
        "maxConcurrency" to "max_concurrency", "maxConnections" to "max_connections",
        "cMaxReuseTimes" to "c_max_reuse_times", "hMaxRequestTimes" to "h_max_request_times",
        "hMaxReusableSecs" to "h_max_reusable_secs"
    )
}
