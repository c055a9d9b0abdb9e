/*
 * Holds the client's remote settings as a serializable data class and answers version-gate and
 * download questions from them. Every property has a default, so kotlinx.serialization uses the
 * value shown here for any key missing from the decoded input. isVersionAllowed and
 * isUpdateAvailable both trim the installed version and strip a leading v or V before comparing.
 * Both comparisons go through the companion's compareSemver, which reduces each version to three
 * integers.
 */
package best.itea.vpn.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RemoteClientConfig(
    val configVersion: Int = 1,
    val latestVersion: String = "1.4.0",
    val minSupportedVersion: String = "1.2.0",
    val blockedVersions: List<String> = emptyList(),
    val downloadUrl: String = "https://primary.example/download/client.apk",
    val downloadUrls: List<String> = emptyList(),
    val supportUrl: String = "https://t.me/example_support_bot",
    val forceUpdateTitle: String = "Требуется обновление TeaVPN",
    val forceUpdateMessage: String = "Ваша версия приложения устарела и больше не поддерживается. Скачайте актуальную версию — она установится поверх текущей с сохранением вашей подписки.",
    val softUpdateMessage: String = "Обновление: восстановлена плавная пульсация градиента в Умном соединении.",
    val controlUrls: List<String> = listOf(
        "https://sub.primary.example",
        "https://primary.example",
        "https://sub.backup.example",
        "https://backup.example",
    ),
    val clientConfigUrls: List<String> = listOf(
        "https://sub.primary.example/client-config-signed",
        "https://primary.example/client-config-signed",
        "https://primary.example/download/client-config.signed.json",
        "https://sub.backup.example/client-config-signed",
        "https://backup.example/client-config-signed",
        "https://backup.example/download/client-config.signed.json",
    ),
    val nodeLoadsUrls: List<String> = listOf(
        "https://sub.primary.example/node-loads",
        "https://primary.example/node-loads",
        "https://sub.backup.example/node-loads",
        "https://backup.example/node-loads",
    ),
    val subscriptionRefreshIntervalSec: Long = 10_800,
    val watchdogIntervalSec: Long = 22,
    val aiHoldDurationSec: Long = 90,
    val youtubeHoldDurationSec: Long = 86_400,
    val switchHysteresisScore: Int = 240,
    val youtubeRuPriorityBonus: Int = 140,
    val directFastestNodeBonus: Int = 60,
    val forceBsGlobally: Boolean = false,
    val bsExitConfirmations: Int = 2,
    val canaryRuHosts: List<String> = listOf("77.88.8.8:443:ya.ru"),
    val canaryForeignHosts: List<String> = listOf("1.1.1.1:443:cloudflare-dns.com", "8.8.8.8:443:dns.google"),
    val remoteDns: String = "1.1.1.1",
    val directDns: String = "77.88.8.8",
    val tunMtu: Int = 1400,
    val testUrl: String = "http://www.gstatic.com/generate_204",
    val aiDomains: List<String> = emptyList(),
    val youtubeDomains: List<String> = emptyList(),
    val contentDomains: List<String> = emptyList(),
    val extraDirectDomains: List<String> = emptyList(),
    val excludedDirectDomains: List<String> = emptyList(),
    val extraBlockedDomains: List<String> = emptyList(),
    val announcementEnabled: Boolean = false,
    val announcementText: String = "",
    val announcementActionLabel: String = "",
    val announcementActionUrl: String = "",
    val emergencyNodes: List<String> = emptyList(),
) {
    // A blank installed version is always allowed. Otherwise any blockedVersions entry, normalized
    // the same way and compared ignoring case, rejects it outright, whatever minSupportedVersion
    // says. Example: "v1.1.9" becomes "1.1.9", and its minor part 1 is below the 2 in "1.2.0", so
    // the result is false.
    fun isVersionAllowed(installedVersion: String): Boolean {
        val normalized = installedVersion.trim().removePrefix("v").removePrefix("V")
        if (normalized.isBlank()) return true
        val blocked = blockedVersions.any { it.trim().removePrefix("v").removePrefix("V").equals(normalized, ignoreCase = true) }
        if (blocked) return false
        return compareSemver(normalized, minSupportedVersion) >= 0
    }

    // downloadUrls comes first and downloadUrl last, and distinct keeps the first occurrence of
    // each URL. A downloadUrl that also appears in the list therefore keeps its list position.
    // Entries that are blank after trimming are dropped, so the result can be empty.
    fun downloadCandidates(): List<String> =
        (downloadUrls + downloadUrl)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    // A blank installed version reports no update, unlike isVersionAllowed, which lets a blank
    // version pass. Example: "1.3.9" against "1.4.0" differs first at the minor part, 3 < 4, so
    // this returns true.
    fun isUpdateAvailable(installedVersion: String): Boolean {
        val normalized = installedVersion.trim().removePrefix("v").removePrefix("V")
        if (normalized.isBlank()) return false
        return compareSemver(normalized, latestVersion) < 0
    }

    companion object {
        // Missing or non-numeric parts count as 0.
        fun parseSemverParts(version: String): IntArray {
            // Anything past the third dot-separated part is ignored.
            val parts = version.trim().removePrefix("v").removePrefix("V").split(".")
            // Non-digit characters are removed within each part rather than cutting the part
            // short. "0-rc1" becomes "01", which parses to 1. A digit run too long for Int makes
            // toIntOrNull return null, so that part counts as 0.
            val major = parts.getOrNull(0).orEmpty().filter { it.isDigit() }.toIntOrNull() ?: 0
            val minor = parts.getOrNull(1).orEmpty().filter { it.isDigit() }.toIntOrNull() ?: 0
            val patch = parts.getOrNull(2).orEmpty().filter { it.isDigit() }.toIntOrNull() ?: 0
            return intArrayOf(major, minor, patch)
        }

        /**
         * Compares major, then minor, then patch, and the first difference decides the sign.
         * Numeric comparison orders "1.10.0" above "1.9.0", since 10 > 9, where plain string
         * comparison would not. Equal triples, such as "1.2" and "1.2.0", give 0.
         */
        fun compareSemver(v1: String, v2: String): Int {
            val p1 = parseSemverParts(v1)
            val p2 = parseSemverParts(v2)
            for (i in 0..2) {
                if (p1[i] != p2[i]) return p1[i].compareTo(p2[i])
            }
            return 0
        }
    }
}
