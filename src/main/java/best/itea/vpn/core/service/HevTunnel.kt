/*
 * Starts, queries and stops the native tunnel through a YAML config written into the given
 * directory and the passed file descriptor. isRunning and traffic report nothing until start
 * succeeds, and stop clears the flag so that start can run again.
 */
package best.itea.vpn.core.service

import best.itea.vpn.core.config.HevTunConfig
import hev.htproxy.TProxyService
import java.io.File

/** Обёртка над нативным TProxyService. */
class HevTunnel {
    @Volatile var mtu: Int = 0
        private set
    @Volatile private var started = false

    fun start(dir: File, fd: Int, requestedMtu: Int) {
        check(!started) { "HEV уже запущен" }
        // For example, 9000 becomes 1500 and 576 becomes 1280.
        mtu = requestedMtu.coerceIn(1280, 1500)
        val config = File(dir, "hev-tunnel.yaml")
        config.writeText(HevTunConfig.yaml(mtu))
        val ok = runCatching { TProxyService.TProxyStartService(config.absolutePath, fd) }
            .getOrElse { throw IllegalStateException("Не удалось загрузить обработчик HEV", it) }
        check(ok) { "HEV отказал в запуске" }
        started = true
    }

    fun isRunning(): Boolean =
        if (!started) false else runCatching { TProxyService.TProxyIsRunning() }.getOrDefault(false)

    /**
     * Needs at least four stats values and returns elements 3 and 1, each clamped to zero or more.
     * Any native failure yields null.
     */
    fun traffic(): Pair<Long, Long>? = if (!started) null else runCatching {
        TProxyService.TProxyGetStats()
            ?.takeIf { it.size >= 4 }
            ?.let { it[3].coerceAtLeast(0) to it[1].coerceAtLeast(0) }
    }.getOrNull()

    fun stop() {
        if (!started) return
        try {
            check(TProxyService.TProxyStopService()) { "HEV не подтвердил остановку" }
        } finally {
            started = false
            mtu = 0
        }
    }
}
