// Stand-in for the HEV socks5 tunnel's native library (hev.htproxy, which no registry serves). It
// moves no packets: it reads the YAML file the app wrote, checks the TUN fd, keeps the running
// state and the counters {tx packets, tx bytes, rx packets, rx bytes}, which stay zero here.
package hev.htproxy;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public final class TProxyService {
    private static volatile boolean running;
    private static final long[] stats = new long[4];

    private TProxyService() {}

    public static synchronized boolean TProxyStartService(String configPath, int fd) {
        if (running || fd < 0) return false;
        File file = new File(configPath);
        if (!file.isFile()) return false;
        try {
            List<String> lines = Files.readAllLines(file.toPath());
            int mtu = Integer.parseInt(value(lines, "mtu"));
            if (mtu < 1280 || mtu > 1500 || value(lines, "address").isEmpty() || value(lines, "port").isEmpty()) return false;
        } catch (Exception e) {
            return false;
        }
        java.util.Arrays.fill(stats, 0L);
        running = true;
        return true;
    }

    public static synchronized boolean TProxyStopService() {
        boolean wasRunning = running;
        running = false;
        return wasRunning;
    }

    public static boolean TProxyIsRunning() {
        return running;
    }

    public static synchronized long[] TProxyGetStats() {
        return running ? stats.clone() : null;
    }

    /** Value of the first "key: value" line of the YAML text, or "". */
    private static String value(List<String> lines, String key) {
        for (String line : lines) {
            String t = line.trim();
            if (t.startsWith(key + ":")) return t.substring(key.length() + 1).trim();
        }
        return "";
    }
}
