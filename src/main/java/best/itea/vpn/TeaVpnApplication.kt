/*
 * Installs a crash reporter and then starts the Xray core when the application process is created.
 * The uploader is initialised before the handler is set, so it is ready when a crash arrives. The
 * handler builds a text report, saves it, tries an upload and then passes control to the handler
 * it replaced. initXray is guarded by a lock and a flag, so the native setup runs only once after
 * it succeeds.
 */
package best.itea.vpn

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log

import best.itea.vpn.core.diagnostics.ClientLogUploader

import go.Seq

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

import libv2ray.Libv2ray

class TeaVpnApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        installCrashHandler()
        initXray(this)
    }

    /**
     * Сохраняет отчёт о краше в crash.log, пытается сразу отправить его через
     * [ClientLogUploader.uploadCrashBlocking] и затем передаёт исключение
     * предыдущему обработчику.
     */
    private fun installCrashHandler() {
        ClientLogUploader.init(this)
        // Kept so the replaced handler still runs after reporting.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
            try {
                val writer = StringWriter()
                exception.printStackTrace(PrintWriter(writer))
                var stackTrace = writer.toString()

                // A trace of 40,000 chars keeps its first 32,768 chars plus the marker.
                if (stackTrace.length > 32 * 1024) {
                    stackTrace = stackTrace.substring(0, 32 * 1024) +
                        "\n[...stack trace truncated...]"
                }

                val reportHeader = buildString {
                    append("Thread: ").append(thread.name).append('\n')
                    append("Exception: ").append(exception.javaClass.name)
                    val message = exception.message
                    // A null message is appended as the text "null".
                    append(": ").append(message?.take(1024))
                    append('\n')
                    append("App: best.itea.vpn 1.4.23").append('\n')
                    append("SDK: ").append(Build.VERSION.SDK_INT).append('\n')
                    append('\n')
                }

                val fullContent = reportHeader + stackTrace
                val crashTimestamp = System.currentTimeMillis()

                // Сохраняем отчёт в crash.log.
                try {
                    // Overwrites any earlier report, so only the latest crash is kept; a failed
                    // write is ignored and the upload is still tried.
                    File(filesDir, "crash.log").writeText(fullContent)
                } catch (_: Throwable) {}

                // Best-effort прямая отправка.
                ClientLogUploader.uploadCrashBlocking(fullContent, crashTimestamp)
            } catch (_: Throwable) {
                // Не используем installCrashHandler как точку отказа — если что-то
                // пошло не так внутри, просто продолжаем цепочку к default handler.
            }
            // Outside the try, so chaining happens even if building or uploading the report threw.
            previous?.uncaughtException(thread, exception)
        }
    }

    companion object {
        private var isInitialized = false

        /**
         * Однократная инициализация Xray-ядра с базовым путём filesDir.
         */
        @Synchronized
        fun initXray(context: Context) {
            if (isInitialized) return
            try {
                val basePath = context.filesDir
                basePath.mkdirs()
                // Gives the Go bindings the application context before any call into the native
                // library.
                Seq.setContext(context.applicationContext)


                // Вызов нативной функции инициализации окружения Go/Xray
                Libv2ray.initCoreEnv(basePath.absolutePath, "")
                
                // Set only after initCoreEnv returns; if it throws, the flag stays false and a
                // later call retries.
                isInitialized = true
                Log.i("TeaVpnApp", "Xray init успешно выполнен: basePath=${basePath.absolutePath}")
            } catch (e: Exception) {
                Log.e("TeaVpnApp", "Ошибка инициализации Xray init: ${e.message}", e)
            }
        }
    }
}
