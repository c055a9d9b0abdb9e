/*
 * Runs a libv2ray core from a JSON config string and passes its non-blank status messages to the
 * log function. start sends the config's error log to box.log, reload restarts only for a changed
 * config, and stop clears the recorded config even if stopping throws.
 */
package best.itea.vpn.core.service

import java.io.File

import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

import org.json.JSONObject

class XrayCore(
    private val directory: File,
    private val log: (String) -> Unit,
) {
    private val callback = object : CoreCallbackHandler {
        override fun startup(): Long = 0

        override fun shutdown(): Long = 0

        override fun onEmitStatus(code: Long, message: String?): Long {
            if (!message.isNullOrBlank()) log(message)
            return 0
        }
    }
    private val controller: CoreController = Libv2ray.newCoreController(callback)

    /**
     * Stores the caller's config, not the rewritten JSON, so reload compares like with like.
     */
    @Volatile
    var activeConfig: String? = null
        private set

    val isRunning: Boolean
        get() = controller.isRunning

    fun start(config: String) {
        check(!isRunning) { "Xray уже запущен" }
        // getJSONObject below throws if the config has no "log" object.
        val json = JSONObject(config)
        // Send the core's error log to a file in the working directory
        json.getJSONObject("log").put("error", File(directory, "box.log").absolutePath)
        controller.startLoop(json.toString(), 0)
        check(isRunning) { "Xray не запустился" }
        activeConfig = config
    }

    fun reload(config: String): Boolean {
        if (isRunning && activeConfig == config) return false
        stop()
        start(config)
        return true
    }

    fun stop() {
        try {
            controller.stopLoop()
        } finally {
            activeConfig = null
        }
    }
}
