package best.itea.vpn.core.diagnostics

import android.content.Context
import android.os.Build

/**
 * Who sends a request or a log: the app version, its User-Agent and the anonymous client key that
 * [best.itea.vpn.data.SubscriptionRepository] derives (sent only in the X-Tea-Client-Key header).
 */
object TeaClientIdentity {
    const val version = "1.4.23"

    val userAgent: String = "TeaVPN/$version (Android ${Build.VERSION.SDK_INT})"

    @Volatile private var appContext: Context? = null
    @Volatile private var rememberedKey: String = ""

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    fun remember(key: String) {
        if (key.isNotBlank()) rememberedKey = key
    }

    /** The remembered key, else the anonymous id the repository stored, else "anon". */
    fun clientKey(): String = rememberedKey.ifBlank {
        runCatching {
            appContext?.getSharedPreferences("tea_telemetry_prefs", Context.MODE_PRIVATE)?.getString("anon_id", null)
        }.getOrNull().orEmpty().ifBlank { "anon" }
    }
}
