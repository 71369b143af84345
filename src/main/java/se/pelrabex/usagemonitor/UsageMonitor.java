/*
 * A shared monitor stores a start time for each feature and detail pair, then logs the elapsed
 * whole seconds when that pair stops and forgets it.
 */
package se.pelrabex.usagemonitor;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs how long features of the program are used.
 */
public class UsageMonitor {

    private static final UsageMonitor MONITOR = new UsageMonitor();

    private final Map<String, Long> started = new HashMap<>();

    public static UsageMonitor getMonitor() {
        return MONITOR;
    }

    public synchronized void startMonitoring(String feature, String detail) {
        started.put(feature + "/" + detail, System.currentTimeMillis());
    }

    public synchronized void stopMonitoring(String feature, String detail) {
        // A stop with no matching start logs nothing, and starting the same pair twice keeps only
        // the later time.
        Long start = started.remove(feature + "/" + detail);
        if (start != null) {
            Logger.getLogger(UsageMonitor.class.getName()).log(Level.INFO, "{0} {1} used for {2} s",
                    new Object[] { feature, detail, (System.currentTimeMillis() - start) / 1000 });
        }
    }
}
