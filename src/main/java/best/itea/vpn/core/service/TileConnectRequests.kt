package best.itea.vpn.core.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 磁贴「连接」请求的状态源。
 *
 * 1. [pending] 公开当前待处理的 [Request]，null 表示没有。
 * 2. [issue] 分配单调递增的 id 并记录当前时间，覆盖旧请求；[cancel] 清空 [pending]。
 * 3. [isCurrent]：id 与当前请求匹配且年龄在 [0, maxAgeMs]（默认 30 秒）内才返回 true；
 *    超时的请求会被清空。
 * 4. [claim]：[isCurrent] 成立时清空 [pending] 并返回 true。
 *
 * id 从 1 开始分配，0 不会匹配任何请求。
 */
class TileConnectRequests(
    private val maxAgeMs: Long = 30_000L,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    companion object {
        /** 进程内共享实例。 */
        val shared: TileConnectRequests = TileConnectRequests()
    }

    /**
     * 一次连接请求的 id + 发起时墙钟毫秒。
     */
    data class Request(
        val id: Long,
        val createdAtMs: Long,
    )

    /** 单调 id 计数器。每次 [issue] 加 1。 */
    private var nextId: Long = 0L // 只在 @Synchronized 的 issue 中读写。

    /**
     * 当前待处理请求；null 表示没有。
     */
    private val _pending = MutableStateFlow<Request?>(null)
    val pending: StateFlow<Request?> = _pending.asStateFlow()

    /**
     * 分配一个新 id + 当前时间，覆盖 [pending] 的旧值。返回的 id 非 0。
     */
    @Synchronized
    fun issue(): Request {
        // `nextId` starts at 0, so the first id is 1 and ids never repeat within the process.
        val newId = nextId + 1L
        nextId = newId
        val request = Request(id = newId, createdAtMs = clock())
        // Collectors of `pending` see only the latest request. An overwritten request is never
        // emitted separately.
        _pending.value = request
        return request
    }

    /**
     * 清空 [pending]。
     */
    @Synchronized
    fun cancel() {
        _pending.value = null
    }

    /**
     * 两项验证:
     *
     *  (a) **id 匹配**: `pending.value.id == id`，否则 `false`。
     *  (b) **TTL**: `(nowMs - createdAtMs)` 在 [0, maxAgeMs]。超出则清空 [pending] 并返回 `false`。
     */
    @Synchronized
    fun isCurrent(id: Long): Boolean {
        val req = _pending.value ?: return false
        if (req.id != id) return false
        val age = clock() - req.createdAtMs
        // A stale request is cleared only when the id matches. A mismatched id leaves it pending.
        if (age < 0L || age > maxAgeMs) {
            _pending.value = null
            return false
        }
        return true
    }

    /**
     * 原子地验证并消费请求：[isCurrent] 成立时清空 [pending] 并返回 true。
     */
    @Synchronized
    fun claim(id: Long): Boolean {
        // The lock is reentrant, so the check and the clear happen under one hold, and only one
        // caller can claim a given id.
        if (!isCurrent(id)) return false
        cancel()
        return true
    }
}
