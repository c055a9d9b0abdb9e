package best.itea.vpn.core.service

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 单槽持久化最近一次应用的配置。
 *
 * - [write]：原子写入（先写 tmp，fsync，再 rename 覆盖正式文件，失败删 tmp）。
 * - [read]：best-effort；缺失/解析错误/过期都删除该槽并返回 null。
 *
 * 新鲜度检查走内存快照 [snapshotIfFresh]，不做磁盘 I/O；过期记录在 [read] 时删除。
 */
object LastAppliedConfigStore {
    const val FILE_NAME = "last_applied_config.json"
    const val TMP_FILE_NAME = "last_applied_config.json.tmp"

    /**
     * 内存快照。`null` 表示「未知」；`record == null` 表示已知没有可用记录。
     * 读取快照不触发磁盘读。
     */
    @Volatile
    private var snapshot: Snapshot? = null

    /**
     * The wrapper separates "unknown" (null snapshot) from "known to have no record" (null
     * `record`).
     */
    private class Snapshot(val record: LastAppliedConfig?)

    /** Counts [clearAsync] calls: a save queued before a clear leaves the snapshot cleared. */
    @Volatile
    private var clears = 0

    /**
     * 单线程 I/O 执行器，任务按提交顺序执行。异步入口
     * ([preloadAsync] / [saveAsync] / [clearAsync]) 都在这里做磁盘 I/O。
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "tea-last-config").apply { isDaemon = true }
    }

    /** 原子写入 [record] 到 [dir]/[FILE_NAME]。成功返回 true；失败返回 false 且不留 tmp 残留。 */
    fun write(
        dir: File,
        record: LastAppliedConfig,
        open: (File) -> OutputStream = { FileOutputStream(it) },
    ): Boolean {
        val tmp = File(dir, TMP_FILE_NAME)
        val target = File(dir, FILE_NAME)
        return try {
            open(tmp).use { out ->
                out.write(record.toJson().toByteArray(Charsets.UTF_8))
                out.flush()
                (out as? FileOutputStream)?.fd?.sync()
            }
            // The rename runs only after `use` has closed the stream, so the target never holds a
            // half-written file. If the rename fails, the old target stays and the tmp is removed.
            if (tmp.renameTo(target)) {
                true
            } else {
                tmp.delete(); false
            }
        } catch (_: Exception) {
            tmp.delete(); false
        }
    }

    /**
     * 从 [dir]/[FILE_NAME] 读最近记录。缺失 / 解析 / 读取错误 / 过期 都返回 null；
     * 过期或解析失败的文件会顺手删掉。
     *
     * 阻塞磁盘 I/O，不要在主线程直接调用（用 [preloadAsync]）。
     */
    fun read(dir: File, nowMs: Long): LastAppliedConfig? {
        val file = File(dir, FILE_NAME)
        // A missing file, or a directory with this name, returns null without deleting anything.
        if (!file.isFile) return null
        val record = try {
            LastAppliedConfig.fromJson(file.readText(Charsets.UTF_8))
        } catch (_: Exception) {
            null
        }
        // Unparsable and stale files are both deleted, so the next read does not parse them again.
        if (record == null || !record.isFresh(nowMs)) {
            file.delete()
            return null
        }
        return record
    }

    /** 删除 [dir] 下的正式文件与残留 tmp。 */
    fun delete(dir: File) {
        File(dir, FILE_NAME).delete()
        File(dir, TMP_FILE_NAME).delete()
    }

    /**
     * 同步刷新快照（阻塞磁盘 I/O，不要在主线程调用）。语义：`snapshot = read(dir, nowMs)`。
     */
    fun refreshSnapshot(dir: File, nowMs: Long) {
        snapshot = Snapshot(read(dir, nowMs))
    }

    /**
     * 把内存快照替换为 [record]（`null` → 「无上次记录」），不做磁盘 I/O。
     */
    fun setSnapshot(record: LastAppliedConfig?) {
        snapshot = Snapshot(record)
    }

    /**
     * 把内存快照置为「未知」(`snapshot = null`)。[saveAsync] 写盘失败时使用。
     */
    fun forgetSnapshot() {
        snapshot = null
    }

    /**
     * 读快照；`record` 存在且仍新鲜 → 返回它；否则 null。只查内存，不做磁盘 I/O。
     */
    fun snapshotIfFresh(nowMs: Long): LastAppliedConfig? =
        snapshot?.record?.takeIf { it.isFresh(nowMs) }

    /**
     * 在 I/O 线程把磁盘状态读入内存快照。
     */
    fun preloadAsync(context: Context) {
        val dir = context.applicationContext.filesDir
        // The timestamp is taken when the task runs, not when it is queued.
        io.execute { refreshSnapshot(dir, System.currentTimeMillis()) }
    }

    /**
     * 把 [record] 异步写入磁盘，成功后用其值替换快照（其间调用过 [clearAsync] 则不替换）；写盘失败则把快照置为「未知」。
     */
    fun saveAsync(context: Context, record: LastAppliedConfig) {
        val app = context.applicationContext
        val dir = app.filesDir
        val clearsAtSave = clears
        io.execute {
            // `openFileOutput` takes a bare name and writes into `filesDir`, the same directory as
            // `dir`. It returns a `FileOutputStream`, so the fsync in `write` runs.
            if (write(dir, record) { app.openFileOutput(it.name, android.content.Context.MODE_PRIVATE) }) {
                if (clears == clearsAtSave) setSnapshot(record)
            } else {
                forgetSnapshot()
            }
        }
    }

    /**
     * 快照立刻置为「无记录」，再异步删除磁盘文件。
     */
    fun clearAsync(context: Context) {
        val dir = context.applicationContext.filesDir
        // The snapshot is cleared before queueing, so `snapshotIfFresh` returns null right away,
        // even while earlier queued saves are still pending.
        clears++
        setSnapshot(null)
        io.execute {
            delete(dir)
            // 删除后再次置空，覆盖此前排队的 saveAsync 写入的快照。
            setSnapshot(null)
        }
    }
}
