package best.itea.vpn.core.diagnostics

/**
 * Removes what identifies the user from a log before it leaves the device: the node hosts it is
 * given, IPv4 and IPv6 addresses, UUIDs and the client key.
 */
object LogScrubber {
    private val UUID_REGEX = Regex("\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b")
    private val IPV4_REGEX = Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")
    // Eight groups, or a "::" form; times such as 15:09:33 are left alone.
    private val IPV6_REGEX = Regex(
        "(?<![\\w:])(?:(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}|(?:[0-9a-fA-F]{1,4}:){1,6}(?::[0-9a-fA-F]{1,4}){1,6}" +
            "|(?:[0-9a-fA-F]{1,4}:){1,7}:|::(?:[0-9a-fA-F]{1,4}:){0,6}[0-9a-fA-F]{1,4})(?![\\w:])"
    )

    fun scrub(text: String): String = scrub(text, emptySet())

    fun scrub(text: String, nodeHosts: Set<String>): String {
        var out = text
        // Longer hosts first, so a host that contains another is replaced whole.
        nodeHosts.filter { it.isNotBlank() }.sortedByDescending { it.length }.forEach { host ->
            out = out.replace(host, "<host>", ignoreCase = true)
        }
        out = UUID_REGEX.replace(out, "<uuid>")
        out = IPV4_REGEX.replace(out, "<ip>")
        out = IPV6_REGEX.replace(out, "<ip6>")
        val key = TeaClientIdentity.clientKey()
        if (key.length >= 4 && key != "anon") out = out.replace(key, "<client-key>")
        return out
    }
}
