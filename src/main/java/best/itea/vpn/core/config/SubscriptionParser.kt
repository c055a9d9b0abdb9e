package best.itea.vpn.core.config

import android.net.Uri
import android.util.Base64
import android.util.Log
import best.itea.vpn.core.model.NodeType
import best.itea.vpn.core.model.ServerNode
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object SubscriptionParser {

    private const val TAG = "SubscriptionParser"

    fun parseSubscription(content: String): List<ServerNode> {
        val trimmedContent = content.trim()
        
        // Проверяем не base64 ли это
        val decoded = tryDecodeBase64(trimmedContent) ?: trimmedContent
        
        val lines = decoded.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        
        val nodes    = mutableListOf<ServerNode>()

        for (line in lines) {
            when {
                line.startsWith("vless://") -> {
                    // Links that parseVlessLink cannot read come back as null and are skipped
                    // silently, unlike the unsupported-transport case below, which is logged.
                    val node = parseVlessLink(line) ?: continue

                    // Пропускаем синтетические автовыборы
                    val nameLower = node.name.lowercase()
                    // The check runs on the lowercased name, so "Smart Connect" and "АВТОВЫБОР"
                    // are dropped as well.
                    if (nameLower.contains("автовыбор") || nameLower.contains("smart connect")) continue

                    // Пропускаем ноды с транспортом, который ядро не поддерживает.
                    if (!ConfigBuilder.isTransportSupported(node.transportType)) {
                        val reason = "транспорт «${node.transportType}» " +
                                "не поддерживается ядром"
                        Log.w(TAG, "Пропущена нода «${node.name}»: $reason")
                        continue
                    }

                    nodes.add(node)
                }
            }
        }

        return nodes
    }

    fun parseVlessLink(link: String): ServerNode? {
        return try {
            val uri = Uri.parse(link)

            // Формат: vless://UUID@host:port?параметры#Название
            val uuid       = uri.userInfo?.takeIf { it.isNotBlank() } ?: return null
            val host       = uri.host?.takeIf { it.isNotBlank() } ?: return null
            val port       = if (uri.port != -1) uri.port else 443
            
            // Имя ноды из фрагмента (после #), URL-декодированное;
            // при ошибке декодирования остаётся как есть
            val name = uri.encodedFragment?.let { fragment ->
                try {
                    // URLDecoder also turns a plus sign into a space.
                    URLDecoder.decode(fragment, StandardCharsets.UTF_8.name())
                } catch (e: Exception) {
                    fragment
                }
            } ?: "$host:$port"

            // Параметры из query string
            val publicKey  = uri.getQueryParameter("pbk")
                ?: uri.getQueryParameter("public_key")
                ?: uri.getQueryParameter("publicKey")
                ?: uri.getQueryParameter("pk")
                ?: ""
            
            // In each alias chain, the first parameter present wins, in the order listed.
            val shortId    = uri.getQueryParameter("sid")
                ?: uri.getQueryParameter("short_id")
                ?: uri.getQueryParameter("shortId")
                ?: ""
            
            val sni        = uri.getQueryParameter("sni")
                ?: uri.getQueryParameter("server_name")
                ?: uri.getQueryParameter("peer")
                ?: host
            
            val fingerprint = uri.getQueryParameter("fp")
                ?: uri.getQueryParameter("fingerprint")
                ?: "chrome"
            
            val security = uri.getQueryParameter("security")?.lowercase() ?: ""
            
            // Если security не указан, определяем автоматически
            val detectedSecurity = if (security.isNotEmpty()) security else {
                // For example, a link with pbk set gets reality on any port, while a link on port
                // 8443 with no pbk and no security parameter gets none.
                when {
                    publicKey.isNotBlank() -> "reality"
                    port == 443 -> "tls"
                    else -> "none"
                }
            }

            // Транспорт
            val type = uri.getQueryParameter("type")
                ?: uri.getQueryParameter("transport")
                ?: "tcp"
            // Only the transport and security are lowercased. Path, mode, extra and the other
            // values stay as written.
            val normalizedType = type.lowercase()
            
            val path = uri.getQueryParameter("path") ?: ""
            // With no host parameter, the header falls back to sni, which itself falls back to
            // host.
            val hostHeader = uri.getQueryParameter("host") ?: sni
            val serviceName = uri.getQueryParameter("serviceName")
                ?: uri.getQueryParameter("service_name")
                ?: ""
            
            val flow = uri.getQueryParameter("flow") ?: ""

            // alpn и параметры xhttp
            val alpn = uri.getQueryParameter("alpn") ?: ""
            val xhttpMode = uri.getQueryParameter("mode") ?: ""
            val xhttpExtra = uri.getQueryParameter("extra") ?: ""

            // A BS match sets both the node type and, through detectCountry, the country code BS.
            val isBs = isBsNode(name, host, sni)
            val country = detectCountry(name, isBs)

            // The id joins host, port and the absolute hash of the name, so two links to one
            // endpoint with different names normally get different ids.
            ServerNode(
                id              = "${host}_${port}_${name.hashCode().let { kotlin.math.abs(it) }}",
                name            = name,
                countryCode     = country,
                host            = host,
                port            = port,
                uuid            = uuid,
                publicKey       = publicKey,
                shortId         = shortId,
                sni             = sni,
                flow            = flow,
                type            = if (isBs) NodeType.BS else NodeType.REGULAR,
                security        = detectedSecurity,
                transportType   = normalizedType,
                path            = path,
                hostHeader      = hostHeader,
                serviceName     = serviceName,
                fingerprint     = fingerprint,
                alpn            = alpn,
                xhttpMode       = xhttpMode,
                xhttpExtra      = xhttpExtra
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Case-insensitive substring test: any listed fragment in the name, or any host marker in host
     * or sni, makes the node BS. Fragments also match inside longer words, so any name containing
     * "бел" counts.
     */
    fun isBsNode(name: String, host: String, sni: String): Boolean {
        val n = name.lowercase()
        val h = host.lowercase()
        val s = sni.lowercase()
        return n.contains("бс") || n.contains("бел") ||
               n.contains("white") || n.contains("резерв") ||
               n.contains("backup") || n.contains("direct-ru") ||
               h.contains("vpn-service.example") || h.contains("whitechannel") || h.contains("-wl.") ||
               s.contains("vpn-service.example") || s.contains("whitechannel")
    }

    private fun detectCountry(name: String, isBs: Boolean): String {
        val n = name.lowercase()
        // Two-letter codes match whole Latin words only, so "sweden" is not "de".
        val words = n.split(Regex("[^a-z]+")).toSet()
        // The first matching branch wins, and BS overrides everything. A name matching several
        // countries gets the earliest listed one, and no match gives "EU".
        return when {
            isBs                         -> "BS"
            n.contains("герман") || "de" in words ||
            n.contains("germany") || name.contains("🇩🇪") -> "DE"
            n.contains("нидерл") || "nl" in words ||
            n.contains("netherlands") || name.contains("🇳🇱") -> "NL"
            n.contains("финлян") || "fi" in words ||
            n.contains("finland") || name.contains("🇫🇮") -> "FI"
            n.contains("франц") || "fr" in words ||
            n.contains("france") || name.contains("🇫🇷") -> "FR"
            n.contains("росси") || "ru" in words ||
            n.contains("russia") || name.contains("🇷🇺") -> "RU"
            n.contains("швеци") || "se" in words ||
            n.contains("sweden") || name.contains("🇸🇪") -> "SE"
            n.contains("польш") || "pl" in words ||
            n.contains("poland") || name.contains("🇵🇱") -> "PL"
            // Kazakhstan has no English-name check, only the Russian stem, the word code or the
            // flag.
            n.contains("казах") || "kz" in words || name.contains("🇰🇿") -> "KZ"
            n.contains("турци") || "tr" in words || 
            n.contains("turkey") || name.contains("🇹🇷") -> "TR"
            n.contains("сша") || "us" in words ||
            n.contains("usa") || name.contains("🇺🇸") -> "US"
            else                         -> "EU"
        }
    }

    /**
     * Line breaks are removed so that wrapped Base64 decodes as one block. Returns null only when
     * Base64.decode throws, and the caller then uses the raw text.
     */
    private fun tryDecodeBase64(input: String): String? {
        return try {
            val cleaned = input
                .replace("\n", "")
                .replace("\r", "")
                .trim()
            String(Base64.decode(cleaned, Base64.NO_WRAP), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }
}
