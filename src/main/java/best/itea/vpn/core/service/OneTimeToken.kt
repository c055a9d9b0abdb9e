package best.itea.vpn.core.service

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * 进程内**单次消费**令牌。
 *
 * 1. [issue] 生成随机令牌，只保存在进程内存，并覆盖前一个令牌。
 * 2. [consume] 语义：
 *    - 无 token → false；
 *    - 候选为 null 或空串 → false，令牌保留；
 *    - TTL 超限或比较失败 → false 且清空令牌；
 *    - 通过 → true 且清空令牌。
 * 3. TTL 上限 [ttlMs]（默认 60 秒），时钟 `clock` 可注入。
 */
class OneTimeToken(
    private val ttlMs: Long = 60_000L,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val random = SecureRandom()

    /** 当前有效令牌。 */
    private var token: String? = null
    private var issuedAtMs: Long = 0L

    /**
     * 生成一枚新令牌，**覆盖**之前的并记录发出时间。只保存在内存里。
     */
    @Synchronized
    fun issue(): String {
        // 24 random bytes give a 48-character lowercase hex string.
        val bytes = ByteArray(24).also(random::nextBytes)
        val newToken = bytes.joinToString("") { "%02x".format(it) }
        token = newToken
        issuedAtMs = clock()
        return newToken
    }

    /**
     * 校验 + 单次消费。候选非空时，无论成败都清空令牌；
     * 仅当在 TTL 内且字节一致时返回 `true`。
     *
     * 用 `MessageDigest.isEqual` 做常时间比较。
     */
    @Synchronized
    fun consume(candidate: String?): Boolean {
        val current = token ?: return false
        if (candidate.isNullOrEmpty()) return false
        val elapsed = clock() - issuedAtMs
        // The token is cleared before comparing, so a wrong candidate still uses it up: there is
        // one attempt per `issue`.
        token = null
        // Negative elapsed time, from a clock set backwards, is rejected. The TTL bound is
        // inclusive.
        return elapsed in 0..ttlMs &&
            MessageDigest.isEqual(
                current.toByteArray(Charsets.UTF_8),
                candidate.toByteArray(Charsets.UTF_8),
            )
    }
}
