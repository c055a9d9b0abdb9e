/*
 * One shared client is built once and reused by every isReachable call. Each call runs on the IO
 * dispatcher and turns any failure into false.
 */
package best.itea.vpn.core.network

import best.itea.vpn.core.config.ConfigBuilder
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Проверка маршрута через локальный SOCKS-прокси: запрос к generate_204,
 * маршрут считается рабочим, если пришёл HTTP 204.
 */
object ActiveRouteProbe {
    /**
     * Redirects are not followed, so a 3xx reply keeps its own code, fails the 204 check and
     * counts as unreachable; callTimeout caps the whole exchange at 3 s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", ConfigBuilder.LOCAL_MIXED_PORT)))
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    suspend fun isReachable(): Boolean = withContext(Dispatchers.IO) {
        // Proxy refusal, timeouts and other exceptions all yield false.
        runCatching {
            val request = Request.Builder()
                .url("http://www.gstatic.com/generate_204")
                .header("Cache-Control", "no-cache")
                .build()
            // use closes the response whatever its code.
            client.newCall(request).execute().use { it.code == 204 }
        }.getOrDefault(false)
    }
}
