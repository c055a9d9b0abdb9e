/*
 * Builds the ordered, de-duplicated list of HTTPS URLs used to fetch the signed client config. The
 * built-in mirrors come first, then each HTTPS control URL with the signed path appended, then
 * client config URLs rewritten into their signed form. Entries that are not HTTPS are dropped.
 */
package best.itea.vpn.core.security

/** HTTPS endpoints for signed client config. */
object SignedConfigEndpoints {
    const val SIGNED_PATH = "/client-config-signed"

    /** Built-in mirrors, always placed ahead of the derived endpoints. */
    val MANDATORY_SIGNED_CONFIG_URLS: List<String> = listOf(
        "https://sub.vpn-one.example$SIGNED_PATH",
        "https://vpn-one.example$SIGNED_PATH",
        "https://vpn-one.example/download/client-config.signed.json",
        "https://sub.vpn-two.example$SIGNED_PATH",
        "https://vpn-two.example$SIGNED_PATH",
        "https://vpn-two.example/download/client-config.signed.json",
    )

    fun toSignedUrl(url: String): String? {
        val base = url.trim().substringBefore('?').substringBefore('#').trimEnd(*charArrayOf('/'))
        if (!base.startsWith("https://", ignoreCase = true)) return null
        return when {
            base.endsWith(SIGNED_PATH) -> base
            base.endsWith(".signed.json") -> base
            base.endsWith("/client-config") -> "$base-signed"
            base.endsWith("/client-config.json") ->
                base.removeSuffix("/client-config.json") + "/client-config.signed.json"
            else -> null
        }
    }

    fun build(controlUrls: List<String>, clientConfigUrls: List<String>): List<String> {
        // Control URLs only lose surrounding whitespace and trailing slashes; queries are kept.
        val fromControls = controlUrls
            .map { it.trim().trimEnd(*charArrayOf('/')) }
            .filter { it.startsWith("https://", ignoreCase = true) }
            .map { "$it$SIGNED_PATH" }
        val primary = MANDATORY_SIGNED_CONFIG_URLS + fromControls
        val fromClient = clientConfigUrls.mapNotNull { toSignedUrl(it) }
        // `distinct` keeps the first occurrence, so the mandatory mirrors keep their priority.
        return (primary + fromClient).distinct()
    }
}
