// Stand-in for the Xray core's native library (libv2ray, an AAR that no registry serves). It moves
// no packets: it checks the config the app hands it, calls the callback and keeps the running state.
package libv2ray;

import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler callback;
    private volatile boolean running;

    CoreController(CoreCallbackHandler callback) {
        this.callback = callback;
    }

    public boolean isRunning() {
        return running;
    }

    /** Refuses a second start and any text that is not a JSON object with inbounds and outbounds. */
    public synchronized void startLoop(String configContent, long tunFd) throws Exception {
        if (running) throw new Exception("core already running");
        JSONObject config;
        try {
            config = new JSONObject(configContent);
        } catch (Exception e) {
            throw new Exception("config is not a JSON object: " + e.getMessage());
        }
        if (config.optJSONArray("inbounds") == null || config.optJSONArray("outbounds") == null) {
            throw new Exception("config has no inbounds or outbounds");
        }
        running = true;
        callback.startup();
        callback.onEmitStatus(0, "Xray started: " + config.getJSONArray("outbounds").length() + " outbounds");
    }

    public synchronized void stopLoop() {
        if (!running) return;
        running = false;
        callback.shutdown();
    }
}
