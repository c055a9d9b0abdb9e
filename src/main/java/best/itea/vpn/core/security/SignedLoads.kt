package best.itea.vpn.core.security

/**
 * Контейнер подписанных нагрузок (см. [SignedControl]).
 */
class SignedLoads(
    val kind: Kind,
    /** байты под подпись: для BODY — сырое тело; для HEADER — сырые base64-байты заголовка. */
    val signedBytes: ByteArray,
    val sigHeader: String,
) {
    /**
     * BODY bytes are used as JSON directly, and HEADER bytes are base64-decoded after
     * verification.
     */
    enum class Kind { BODY, HEADER }
}
