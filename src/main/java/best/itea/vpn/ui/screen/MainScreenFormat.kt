package best.itea.vpn.ui.screen

import best.itea.vpn.core.config.SubscriptionParser
import best.itea.vpn.core.model.NetworkType
import best.itea.vpn.core.model.ServerNode
import kotlin.math.abs

/** Formatting of day counts, ping, network and server names for the main screen. */
object MainScreenFormat {

    /** Day word for [count]: one form for ..1, another for ..2-..4, the default
     *  otherwise and for 11-14. Negative counts use their absolute value. */
    fun dayWord(count: Int): String {
        val mod10 = abs(count) % 10
        val mod100 = abs(count) % 100
        return when {
            mod100 in 11..14 -> "дней"
            mod10 == 1 -> "день"
            mod10 in 2..4 -> "дня"
            else -> "дней"
        }
    }

    /** Day count followed by its pluralised day word. */
    fun daysLabel(count: Int): String = "$count ${dayWord(count)}"

    /** Ping label; a missing or non-positive ping gets the placeholder. */
    fun pingLabel(pingMs: Int?): String = if (pingMs != null && pingMs > 0) "$pingMs" else "—"

    fun networkLabel(type: NetworkType): String = when (type) {
        NetworkType.WIFI -> "Wi-Fi"
        NetworkType.CELLULAR -> "Мобильная сеть"
        NetworkType.ETHERNET -> "Ethernet"
        NetworkType.OFFLINE -> "Нет сети"
    }

    fun modeLabel(isSmartConnect: Boolean): String = if (isSmartConnect) "Умное соединение" else "Ручной выбор"

    /** Non-blank qualifier joined with the mode label. */
    fun serverSubtitle(qualifier: String?, isSmartConnect: Boolean): String =
        listOfNotNull(qualifier?.trim()?.takeIf { it.isNotEmpty() }, modeLabel(isSmartConnect)).joinToString(" • ")

    /** Node name with [FLAG_REGEX] matches and fixed fragments removed; falls back
     *  to the trimmed raw name when nothing is left. */
    fun cleanNodeTitle(raw: String): String {
        val cleaned = FLAG_REGEX.replace(raw, "")
            .replace("Tea VPN", "")
            .replace("TeaVPN", "")
            .replace("|", "")
            .trim()
        return cleaned.ifEmpty { raw.trim() }
    }

    // ── Server naming ────────────────────────────────────────────────────────

    fun isBs(node: ServerNode): Boolean =
        node.isBs() || SubscriptionParser.isBsNode(node.name, node.host, node.sni)

    // ── Country detection ────────────────────────────────────────────────────

    private data class Country(
        val code: String,
        val flag: String,
        val nameRu: String,
        val keys: List<String>,
    )

    private val COUNTRIES = listOf(
        Country("DE", "\uD83C\uDDE9\uD83C\uDDEA", "Германия", listOf("герман", "germany")),
        Country("NL", "\uD83C\uDDF3\uD83C\uDDF1", "Нидерланды", listOf("нидерл", "netherlands")),
        Country("FI", "\uD83C\uDDEB\uD83C\uDDEE", "Финляндия", listOf("финлян", "finland")),
        Country("FR", "\uD83C\uDDEB\uD83C\uDDF7", "Франция", listOf("франц", "france")),
        Country("RU", "\uD83C\uDDF7\uD83C\uDDFA", "Россия", listOf("росси", "russia")),
        Country("SE", "\uD83C\uDDF8\uD83C\uDDEA", "Швеция", listOf("швеци", "sweden")),
        Country("PL", "\uD83C\uDDF5\uD83C\uDDF1", "Польша", listOf("польш", "poland")),
        Country("KZ", "\uD83C\uDDF0\uD83C\uDDFF", "Казахстан", listOf("казах", "kazakhstan")),
        Country("TR", "\uD83C\uDDF9\uD83C\uDDF7", "Турция", listOf("турци", "turkey")),
        Country("US", "\uD83C\uDDFA\uD83C\uDDF8", "США", listOf("сша", "usa")),
    )

    /** Pattern stripped from node titles by [cleanNodeTitle]. */
    private val FLAG_REGEX = Regex("[\\x{1F1E6}-\\x{1F1FF}]{2}")

    private fun countryOf(node: ServerNode): Country? {
        // A flag in the name wins.
        val byFlag = COUNTRIES.firstOrNull { node.name.contains(it.flag) }
        if (byFlag != null) return byFlag
        // Otherwise the first country whose code matches the node's country code
        // or whose key appears in the lowercased name.
        val name = node.name.lowercase()
        return COUNTRIES.firstOrNull { c ->
            node.countryCode.equals(c.code, ignoreCase = true) || c.keys.any { name.contains(it) }
        }
    }

    /** Display flag for a node's country, or the fallback when unknown. */
    fun countryFlag(node: ServerNode): String {
        return flagFromName(node.name) ?: countryOf(node)?.flag ?: "\uD83C\uDF10"
    }

    /** The first country-flag glyph (two regional indicators) in a server name, or null if there isn't one. */
    fun flagFromName(name: String): String? {
        val cps = name.codePoints().toArray()
        for (i in 0 until cps.size - 1) {
            fun isRegionalIndicator(cp: Int) = cp in 0x1F1E6..0x1F1FF
            if (isRegionalIndicator(cps[i]) && isRegionalIndicator(cps[i + 1]))
                return String(cps, i, 2)
        }
        return null
    }

    /** Name with its first country-flag glyph stripped. Falls back to the full
     *  trimmed name when stripping would leave it empty. */
    fun nameWithoutFlag(name: String): String =
        flagFromName(name)?.let { name.replaceFirst(it, "").trim() }?.takeIf { it.isNotEmpty() }
            ?: name.trim()

    /** Row title: the matched country's name, else the cleaned node name; BS
     *  nodes always use the cleaned node name. */
    fun serverTitle(node: ServerNode): String {
        if (isBs(node)) return cleanNodeTitle(node.name)
        return countryOf(node)?.nameRu ?: cleanNodeTitle(node.name)
    }

    /**
     * Second-line qualifier for a row: what remains of the cleaned title once the
     * matched country is removed; if nothing remains, the BS tag for BS nodes,
     * "Fastest" under Smart Connect, otherwise null.
     */
    fun nodeQualifier(node: ServerNode, isSmartConnect: Boolean): String? {
        val isBs = isBs(node)
        val country = if (isBs) null else countryOf(node)
        val cleaned = cleanNodeTitle(node.name)
        val qualifier = when {
            country != null -> {
                val hit = cleaned.lowercase().indexOf(country.nameRu.lowercase())
                if (hit >= 0) {
                    // The country name appears in the title: cut exactly that span.
                    cleaned.removeRange(hit, hit + country.nameRu.length)
                } else {
                    // Otherwise drop the words that start with one of the country's keys.
                    cleaned.split(*charArrayOf(' ')).filter { word ->
                        val low = word.lowercase()
                        country.keys.none { low.startsWith(it) }
                    }.joinToString(" ")
                }
            }
            else -> ""
        }.trim().trim(*charArrayOf('-', '•', ',', '(', ')', '[', ']')).trim()
        return when {
            qualifier.isNotEmpty() -> qualifier
            isBs -> "БС"
            isSmartConnect -> "Fastest"
            else -> null
        }
    }

    /** Subtitle for a row built from its qualifier and the mode label. */
    fun serverSubtitle(node: ServerNode, isSmartConnect: Boolean): String =
        serverSubtitle(nodeQualifier(node, isSmartConnect), isSmartConnect)
}
