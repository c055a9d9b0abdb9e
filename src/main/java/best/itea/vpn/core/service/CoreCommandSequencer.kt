package best.itea.vpn.core.service

/** Нумерует команды ядра; устаревшая команда может узнать, что она уже не последняя. */
class CoreCommandSequencer {
    private var last = 0L

    @Synchronized
    fun enqueue(): Long = ++last

    @Synchronized
    fun snapshot(): Long = last

    @Synchronized
    fun isLatest(seq: Long): Boolean = seq == last

    /** Connect выполняется, только если его идентификатор всё ещё последний. */
    fun shouldRunConnect(seq: Long): Boolean = isLatest(seq)

    /** Выдаёт новый идентификатор и откатывает его, если executor не принял runnable. */
    @Synchronized
    fun submit(execute: (Runnable) -> Unit, command: (Long) -> Unit): Long {
        // The counter is raised before execute, so the runnable already counts as latest when it
        // runs.
        val seq = last + 1
        last = seq
        try {
            execute(Runnable { command(seq) })
            return seq
        } catch (failure: RuntimeException) {
            // Undone only while seq is still the last issued number.
            if (last == seq) last--
            throw failure
        }
    }
}
