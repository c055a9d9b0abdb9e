/*
 * Tracks a single start request by its timestamp; it counts as pending only within ttlMs after
 * mark.
 */
package best.itea.vpn.core.service

/**
 * 本地启动请求标记。[mark] 记录请求时间，[clear] 清除；
 * [isPending] 在标记后 [ttlMs]（默认 20 秒）内返回 true。时钟可注入。
 */
class StartRequestGate(
    private val ttlMs: Long = 20_000L,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    @Volatile private var requestedAtMs: Long = 0L

    fun mark() { requestedAtMs = clock() }
    fun clear() { requestedAtMs = 0L }

    fun isPending(): Boolean {
        val marked = requestedAtMs
        if (marked == 0L) return false
        val elapsed = clock() - marked
        // Elapsed time below zero, from a clock moving backwards, is rejected; with the default
        // TTL, 20000 ms after mark still counts as pending.
        return elapsed in 0..ttlMs
    }
}
