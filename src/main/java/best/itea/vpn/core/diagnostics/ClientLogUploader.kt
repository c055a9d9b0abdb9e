package best.itea.vpn.core.diagnostics

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Отправка клиентского лога для диагностики.
 *
 * Пайплайн отправки: [LogScrubber.scrub] (PII вычищается ВНУТРИ клиента) →
 * POST text/plain на первый рабочий хост из фиксированного списка
 * с fallback’ом: сбой транспорта (нет ответа/таймаут/5xx) → следующий
 * бэкап; ответ 204/400/413/415/429 считается финальным, следующих не трогаем.
 *
 * Два вида:
 *  - [Kind.CORE_ERROR] — отправка при ошибке ядра, тихо и по фоновым
 *    таймаутам, не чаще раз в [CORE_ERROR_MIN_INTERVAL_MS].
 *  - [Kind.CRASH] — строго ограниченная по времени [uploadCrashBlocking].
 *
 * Секреты: ключ клиента пишется ТОЛЬКО в заголовок X-Tea-Client-Key,
 * не в тело лога.
 */
object ClientLogUploader {

    private const val TAG = "ClientLogUploader"

    /** Хосты в строгом порядке: приоритетный → бэкапы. */
    val ENDPOINTS = listOf(
        "https://primary.example/client-log",
        "https://sub.primary.example/client-log",
        "https://backup.example/client-log",
        "https://sub.backup.example/client-log",
    )

    enum class Kind(val header: String) {
        /** необработанное исключение, → X-Tea-Log-Kind */
        CRASH("crash"),

        /** репорт об ошибке ядра */
        CORE_ERROR("core-error"),
    }

    private const val PREFS = "tea_diagnostics_prefs"
    /**
     * Renaming these keys drops the stored timestamps, which lifts the current limit and block.
     */
    private const val KEY_LAST_CORE_ERROR = "last_core_error_upload_ms"
    private const val KEY_BLOCKED_UNTIL = "rate_limited_until_ms"

    /** Мин. интервал отправки CORE_ERROR (~15 мин). */
    const val CORE_ERROR_MIN_INTERVAL_MS = 15 * 60_000L

    /** Пауза после ответа 429 (действует на оба вида). */
    const val RATE_LIMIT_BACKOFF_MS = 15 * 60_000L

    /** Бюджет всей крах-отправки целиком. */
    const val CRASH_TOTAL_BUDGET_MS = 4_000L

    /** Лимит входа scrub'у крах-пути (чтобы не убить процесс по памяти/времени
     *  на огромном логе). */
    const val CRASH_MAX_INPUT_CHARS = 32 * 1024

    // Фоновый путь (CORE_ERROR): таймауты одной попытки.
    private const val BG_CONNECT_TIMEOUT_MS = 5_000
    private const val BG_READ_TIMEOUT_MS = 5_000

    // Крах-путь: короткие таймауты одной попытки.
    private const val CRASH_CONNECT_TIMEOUT_MS = 1_500
    private const val CRASH_READ_TIMEOUT_MS = 1_500

    @Volatile private var appContext: Context? = null
    private val lock = Any()

    /** Адреса/хосты VPN-нод текущего конфига — для [LogScrubber] (PII
     *  редактируется ДО сети). */
    @Volatile
    var nodeHosts: Set<String> = emptySet()
        private set

    fun init(context: Context) {
        // applicationContext can be null, and then the given context is kept.
        appContext = context.applicationContext ?: context
        TeaClientIdentity.init(context)
    }

    /**
     * Зафиксировать адреса серверов из [configJson]: outbounds[].server,
     * outbounds[].settings.{vnext,servers}[].address и endpoints[].peers[].address.
     * Best-effort и не бросает: битый JSON или пустой результат оставляет прошлое значение.
     */
    fun rememberConfigServers(configJson: String) {
        runCatching {
            val hosts = extractServerHosts(configJson)
            // An empty result keeps the previous set, so a config without servers does not clear
            // it.
            if (hosts.isNotEmpty()) nodeHosts = hosts
        }
    }

    fun extractServerHosts(configJson: String): Set<String> {
        if (configJson.isBlank()) return emptySet()
        val hosts = LinkedHashSet<String>()
        // This throws on malformed JSON. Only rememberConfigServers catches it.
        val root = JSONObject(configJson)
        root.optJSONArray("outbounds")?.let { outbounds ->
            for (i in 0 until outbounds.length()) {
                val ob = outbounds.optJSONObject(i) ?: continue
                // Hosts are trimmed and lowercased. The LinkedHashSet drops duplicates and keeps
                // first-seen order.
                ob.optString("server").trim().let { if (it.isNotEmpty()) hosts.add(it.lowercase()) }
                // An outbound without settings still contributes its server field.
                val settings = ob.optJSONObject("settings") ?: continue
                for (key in listOf("vnext", "servers")) {
                    val arr = settings.optJSONArray(key) ?: continue
                    for (j in 0 until arr.length()) {
                        arr.optJSONObject(j)?.optString("address")?.trim()
                            ?.let { if (it.isNotEmpty()) hosts.add(it.lowercase()) }
                    }
                }
            }
        }
        root.optJSONArray("endpoints")?.let { endpoints ->
            for (i in 0 until endpoints.length()) {
                endpoints.optJSONObject(i)?.optJSONArray("peers")?.let { peers ->
                    for (j in 0 until peers.length()) {
                        peers.optJSONObject(j)?.optString("address")?.trim()
                            ?.let { if (it.isNotEmpty()) hosts.add(it.lowercase()) }
                    }
                }
            }
        }
        return hosts
    }

    // ───── исход одной попытки ─────

    enum class Outcome { SUCCESS, RATE_LIMITED, REJECTED, TRY_NEXT }

    /** 204 ok · 429 лимит · 400/413/415 отказ (не ретраим) · иначе → следующий хост. */
    fun classify(httpCode: Int): Outcome = when (httpCode) {
        204 -> Outcome.SUCCESS
        429 -> Outcome.RATE_LIMITED
        400, 413, 415 -> Outcome.REJECTED
        else -> Outcome.TRY_NEXT  // сбой транспорта (code < 0), 5xx
    }

    /** Чистые правила отправки: можно ли вообще уходить в сеть. */
    fun isUploadAllowed(
        kind: Kind,
        nowMs: Long,
        lastCoreErrorUploadMs: Long,
        blockedUntilMs: Long,
    ): Boolean {
        // Соблюдаем считанное 429, но отбрасываем аномально далёкую дату
        // (порча файла/часов) — иначе отправка была бы отключена надолго.
        if (blockedUntilMs > nowMs && blockedUntilMs - nowMs <= RATE_LIMIT_BACKOFF_MS) return false
        if (kind == Kind.CORE_ERROR) {
            // Часы могли отскочить назад — отрицательный возраст не должен
            // навсегда запретить CORE_ERROR: лимит тогда считается протухшим
            // и даёт повтор сразу.
            val age = nowMs - lastCoreErrorUploadMs
            // A zero value means no upload was ever recorded. A value later than now (clock moved
            // back) counts as stale. Example: last = now − 10 min gives an age of 600 000 < 900
            // 000, so the upload is refused.
            if (lastCoreErrorUploadMs in 1..nowMs && age < CORE_ERROR_MIN_INTERVAL_MS) return false
        }
        return true
    }

    // ───── крах-отправка ─────

    /**
     * Best-effort синхронная отправка краша с ЖЁСТКИМ дедлайном
     * [CRASH_TOTAL_BUDGET_MS], отсчитанным от [startedAtMs].
     */
    fun uploadCrashBlocking(rawLog: String, startedAtMs: Long = System.currentTimeMillis()) {
        // The budget starts at startedAtMs, so time spent before this call also counts toward the
        // 4 s.
        val deadline = startedAtMs + CRASH_TOTAL_BUDGET_MS
        runCatching {
            val thread = Thread({
                runCatching {
                    // Missing prefs read as 0, which means no 429 block.
                    val blockedUntil = prefs()?.getLong(KEY_BLOCKED_UNTIL, 0L) ?: 0L
                    // Проверка с last=0: краш-вид не трогает лимит CORE_ERROR,
                    // но соблюдает сохранённый 429.
                    if (!isUploadAllowed(Kind.CRASH, System.currentTimeMillis(), 0L, blockedUntil)) return@Thread
                    // Only the head of the log is kept, which bounds the scrub input to 32 KiB.
                    val capped = if (rawLog.length > CRASH_MAX_INPUT_CHARS) {
                        rawLog.substring(0, CRASH_MAX_INPUT_CHARS)
                    } else rawLog
                    val body = LogScrubber.scrub(capped, nodeHosts)
                    postToEndpoints(Kind.CRASH, body, CRASH_CONNECT_TIMEOUT_MS, CRASH_READ_TIMEOUT_MS, deadline)
                }
            }, "tea-crash-upload")
            // The daemon flag keeps a still-running upload from holding the process open. The join
            // below waits at most until the deadline and skips the wait if it has already passed.
            thread.isDaemon = true
            thread.start()
            val remaining = deadline - System.currentTimeMillis()
            if (remaining > 0) thread.join(remaining)
        }
    }

    // ───── фоновая отправка ─────

    /**
     * Отправка CORE_ERROR в фоновом потоке-демоне: тихо, по фоновым таймаутам,
     * НЕ чаще [CORE_ERROR_MIN_INTERVAL_MS] и с соблюдением 429-backoff.
     *
     * [snapshot] — ЛЕНИВ и вызывается ТОЛЬКО после захвата слота лимита:
     * шумная ошибка внутри окна не должна даже строить лог.
     */
    fun uploadCoreErrorAsync(snapshot: () -> String) {
        runCatching {
            val thread = Thread({
                runCatching {
                    // АТОМАРНО: сверить лимит И забронировать слот в одном lock’е,
                    // иначе два события одновременно оба проходят проверку.
                    // Сеть — уже снаружи lock’а.
                    if (!claimCoreErrorSlot(System.currentTimeMillis())) return@Thread
                    val body = snapshot()
                    if (body.isBlank()) return@Thread
                    val safe = LogScrubber.scrub(body, nodeHosts)
                    // There is no overall deadline here. The worst case is four hosts × (5 s
                    // connect + 5 s read).
                    postToEndpoints(Kind.CORE_ERROR, safe, BG_CONNECT_TIMEOUT_MS, BG_READ_TIMEOUT_MS, Long.MAX_VALUE)
                }.onFailure {
                    Log.w(TAG, "Не удалось выгрузить лог ошибки ядра: ${it.javaClass.simpleName}")
                }
            }, "tea-log-upload")
            thread.isDaemon = true
            thread.start()
        }
    }

    /**
     * АТОМАРНО резервирует слот отправки CORE_ERROR: проверяет лимит и, если
     * отправка разрешена, сразу записывает время `now` под [lock].
     * Возвращает true только получившему слот.
     */
    private fun claimCoreErrorSlot(now: Long): Boolean = synchronized(lock) {
        // Without init() there are no prefs, so CORE_ERROR is never sent.
        val p = prefs() ?: return false
        val last = p.getLong(KEY_LAST_CORE_ERROR, 0L)
        val blocked = p.getLong(KEY_BLOCKED_UNTIL, 0L)
        if (!isUploadAllowed(Kind.CORE_ERROR, now, last, blocked)) return false
        // commit() writes synchronously while the lock is held, so the next claimer reads this
        // time. The slot stays spent even if the snapshot is blank or every host fails.
        p.edit().putLong(KEY_LAST_CORE_ERROR, now).commit()
        true
    }

    // ───── сеть ─────

    private fun postToEndpoints(
        kind: Kind,
        body: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        deadlineMs: Long,
    ) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val clientKey = TeaClientIdentity.clientKey()
        for (endpoint in ENDPOINTS) {
            // Дедлайн общий на все попытки: таймауты попытки урезаются до
            // оставшегося времени; исчерпан → выходим.
            val remaining = deadlineMs - System.currentTimeMillis()
            // Attempts are not started with 200 ms or less left. For the crash path, if 3 s are
            // used on one host, the next gets min(1500, ~1000) ms for connect and for read.
            if (remaining <= 200L) return
            // The background path passes Long.MAX_VALUE as the deadline, so the remainder can
            // exceed Int range. Capping it before toInt() keeps it from wrapping to a negative
            // timeout.
            val left = remaining.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val attemptConnect = minOf(connectTimeoutMs, left)
            val attemptRead = minOf(readTimeoutMs, left)
            val code = runCatching {
                postOnce(endpoint, bytes, kind, clientKey, attemptConnect, attemptRead)
            }.getOrDefault(-1)
            when (classify(code)) {
                Outcome.SUCCESS -> Unit
                Outcome.TRY_NEXT -> continue // сбой транспорта → следующий бэкап
                Outcome.REJECTED -> {
                    Log.w(TAG, "Сервер отклонил лог ($code)")
                    return
                }
                Outcome.RATE_LIMITED -> {
                    // Соблюсти 429-backoff.
                    runCatching {
                        // This block applies to both kinds, because both check KEY_BLOCKED_UNTIL
                        // through isUploadAllowed.
                        prefs()?.edit()
                            ?.putLong(KEY_BLOCKED_UNTIL, System.currentTimeMillis() + RATE_LIMIT_BACKOFF_MS)
                            ?.commit()
                    }
                    return
                }
            }
            // Only TRY_NEXT reaches the next host. SUCCESS falls through to here and ends the
            // loop, so a log is sent at most once.
            return
        }
    }

    private fun postOnce(
        endpoint: String,
        bytes: ByteArray,
        kind: Kind,
        clientKey: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): Int {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.useCaches = false
            // A 3xx response is not followed. It classifies as TRY_NEXT, so the body is only
            // posted to listed hosts.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            // The fixed length comes from the UTF-8 byte count, not the character count.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            connection.setRequestProperty("User-Agent", TeaClientIdentity.userAgent)
            connection.setRequestProperty("X-Tea-Client-Key", clientKey)
            connection.setRequestProperty("X-Tea-Version", TeaClientIdentity.version)
            connection.setRequestProperty("X-Tea-Log-Kind", kind.header)
            connection.outputStream.use { it.write(bytes) }
            return connection.responseCode
        } finally {
            runCatching { connection.disconnect() }
        }
    }

    private fun prefs(): SharedPreferences? = runCatching {
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }.getOrNull()
}
