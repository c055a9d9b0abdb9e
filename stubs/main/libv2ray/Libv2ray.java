// Stand-in for the Xray core's native library (libv2ray, an AAR that no registry serves): the
// entry points the app calls, keeping the environment path and handing out controllers.
package libv2ray;

import java.io.File;

public final class Libv2ray {
    private static volatile String envPath;

    private Libv2ray() {}

    public static void initCoreEnv(String path, String key) {
        if (path == null || !new File(path).isDirectory()) {
            throw new IllegalArgumentException("core environment path is not a directory: " + path);
        }
        envPath = path;
    }

    public static CoreController newCoreController(CoreCallbackHandler callback) {
        if (envPath == null) throw new IllegalStateException("initCoreEnv was not called");
        return new CoreController(callback);
    }
}
