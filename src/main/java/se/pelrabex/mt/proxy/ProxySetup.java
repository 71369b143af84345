/*
 * Copies a proxy host, port and bypass list from the settings that AppData loads into the
 * runtime's http and https proxy system properties. initialize can be called again to apply
 * changed settings, and it clears the earlier values first.
 */
package se.pelrabex.mt.proxy;

import galvovan.AppData;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns the proxy settings of 2conciliate.properties into the proxy
 * properties of the Java runtime.
 */
public class ProxySetup {

    private static final String[] KEYS = { "http.proxyHost", "https.proxyHost", "http.proxyPort", "https.proxyPort",
        "http.nonProxyHosts" };
    private static boolean applied;

    public static void initialize() {
        // clear what an earlier call set, so that a setting emptied since is gone
        if (applied) {
            for (String key : KEYS) {
                System.clearProperty(key);
            }
        }
        Properties settings = AppData.loadSettings();
        String host = settings.getProperty("proxyHost", "").trim();
        // An empty host after trimming means no proxy, so the method returns before setting
        // anything and leaves the values cleared above.
        if (host.isEmpty()) {
            return;
        }
        String port = settings.getProperty("proxyPort", "").trim();
        String nonProxyHosts = settings.getProperty("nonProxyHosts", "").trim();
        // Host and port go to both protocols. An empty port is skipped, which leaves that port
        // property unset.
        for (String protocol : new String[] { "http", "https" }) {
            System.setProperty(protocol + ".proxyHost", host);
            if (!port.isEmpty()) {
                System.setProperty(protocol + ".proxyPort", port);
            }
        }
        if (!nonProxyHosts.isEmpty()) {
            System.setProperty("http.nonProxyHosts", nonProxyHosts);
        }
        applied = true;
        Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, "Using proxy {0}:{1}", new Object[] { host, port });
    }
}
