package best.itea.vpn.core.service

import android.content.Context
import best.itea.vpn.data.PreferencesManager
import best.itea.vpn.data.SubscriptionRepository
import kotlinx.coroutines.runBlocking
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Кэширует вердикт version-gate для плитки. Вычисление идёт на отдельном фоновом потоке,
 * чтобы декод и проверка подписи не выполнялись на главном потоке.
 *
 * Кэш заполняется либо фоновым вычислением ([prewarm]), либо напрямую через [update].
 */
object TileVersionGate {

    /** Версия приложения, проверяемая по удалённой политике. */
    private const val BUILT_VERSION = "1.4.23"

    @Volatile
    private var cached: Boolean? = null
    private var inFlight: Future<Boolean>? = null
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "tea-tile-policy").apply { isDaemon = true }
    }

    fun update(allowed: Boolean) {
        cached = allowed
    }

    @Synchronized
    fun prewarm(context: Context): Future<Boolean>? {
        // Once a verdict exists, no new computation is started, and null means there is nothing to
        // wait for.
        if (cached != null) return null
        // A computation still running is reused, so only one task is queued at a time. A finished
        // or failed one is replaced, which retries a computation that threw.
        inFlight?.takeIf { !it.isDone }?.let { return it }

        // Keeps the application context so the background task does not hold the caller's context.
        val app = context.applicationContext
        val future = executor.submit(Callable {
            // A verdict already set through update while computing is kept and not overwritten.
            compute(app).also { allowed ->
                if (cached == null) cached = allowed
            }
        })
        inFlight = future
        return future
    }

    fun cachedOrPrewarm(context: Context): Boolean? {
        cached?.let { return it }
        prewarm(context)
        // Null means the verdict is not yet known, and the caller must treat it as undecided.
        return null
    }

    /** Восстанавливает подписанную удалённую конфигурацию с диска и проверяет по ней версию. */
    private fun compute(app: Context): Boolean = runBlocking {
        val prefs = PreferencesManager(app)
        val envelope = prefs.loadCachedSignedConfig()
        val repository = SubscriptionRepository.getInstance(app)
        repository.restoreSignedRemoteConfig(envelope.envelope, envelope.signedAt)
        repository.remoteConfig.value.isVersionAllowed(BUILT_VERSION)
    }
}
