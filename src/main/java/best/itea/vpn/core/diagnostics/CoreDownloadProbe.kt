/*
 * Measures download speed through the local SOCKS proxy on the given port by fetching up to
 * MAX_BYTES of a fixed file and returning a one-line text summary. A fresh OkHttp client is built
 * for each call and torn down afterwards. The response is checked before the body is read. Timings
 * and byte counts are then formatted into the report, and any exception is reduced to its class
 * name.
 */
package best.itea.vpn.core.diagnostics

import best.itea.vpn.core.config.ConfigBuilder
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object CoreDownloadProbe {
    /**
     * Cap of 8 MiB, which is 8388608 bytes.
     */
    const val MAX_BYTES: Long = 8L * 1024 * 1024

    fun report(
        port: Int = ConfigBuilder.LOCAL_MIXED_PORT,
        label: String = "Core download",
    ): String {
        val startedNanos = System.nanoTime()
        val client = OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .build()
        var code = 0
        var firstByteNanos: Long? = null
        var bytes = 0L
        var error: String? = null
        try {
            // The Range header asks for only the first MAX_BYTES. Identity encoding keeps the
            // counted bytes equal to the bytes transferred.
            client.newCall(
                Request.Builder()
                    .url("https://downloads.example/download/app.apk")
                    .header("Range", "bytes=0-${MAX_BYTES - 1}")
                    .header("Accept-Encoding", "identity")
                    .build(),
            ).execute().use { response ->
                firstByteNanos = System.nanoTime()
                code = response.code
                val body = response.body ?: return "$label: no body, HTTP $code"
                val contentType = body.contentType()?.toString().orEmpty()
                // Accepts a full (200) or ranged (206) reply, and only with a binary or APK
                // content type.
                if (code !in listOf(200, 206) || (
                        !contentType.contains("application/octet-stream") &&
                            !contentType.contains("application/vnd.android.package-archive")
                        )
                ) {
                    return "$label: invalid benchmark response, HTTP $code"
                }
                body.byteStream().use { stream ->
                    val buffer = ByteArray(32 * 1024)
                    while (bytes < MAX_BYTES) {
                        // Sizing each read to the remaining budget keeps bytes from exceeding
                        // MAX_BYTES.
                        val read = stream.read(buffer, 0, minOf(buffer.size.toLong(), MAX_BYTES - bytes).toInt())
                        if (read < 0) break
                        bytes += read
                    }
                }
            }
        } catch (exc: Exception) {
            error = exc.javaClass.simpleName
        } finally {
            // The client is discarded after this call, so its pooled connections and dispatcher
            // threads are released here.
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        }
        // A floor of 1 ms prevents division by zero below.
        val totalMs = ((System.nanoTime() - startedNanos) / 1_000_000L).coerceAtLeast(1L)
        val mbps = if (bytes >= 256L * 1024L) {
            "%.2f Mbps".format(Locale.US, bytes * 0.008 / totalMs)
        } else {
            "insufficient data"
        }
        // The run counts as complete only when the full cap was read.
        val status = if (bytes == MAX_BYTES) "complete" else "partial"
        val firstByte = firstByteNanos?.let { firstNanos ->
            val firstByteMs = ((firstNanos - startedNanos) / 1_000_000L).coerceAtLeast(0L)
            val bodyMs = ((System.nanoTime() - firstNanos) / 1_000_000L).coerceAtLeast(1L)
            val bodyMbps = if (bytes >= 256L * 1024L) {
                "%.2f Mbps".format(Locale.US, bytes * 0.008 / bodyMs)
            } else {
                "insufficient data"
            }
            ", headers: $firstByteMs ms, body: $bodyMbps"
        }.orEmpty()
        val errorPart = error?.let { ", $it" }.orEmpty()
        return "$label: HTTP $code, $bytes bytes, $totalMs ms, $mbps, $status$firstByte$errorPart"
    }
}
