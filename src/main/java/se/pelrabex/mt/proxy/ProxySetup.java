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

    public static void initialize() {
        Properties settings = AppData.loadSettings();
        String host = settings.getProperty("proxyHost", "").trim();
        if (host.isEmpty()) {
            return;
        }
        String port = settings.getProperty("proxyPort", "").trim();
        String nonProxyHosts = settings.getProperty("nonProxyHosts", "").trim();
        for (String protocol : new String[] { "http", "https" }) {
            System.setProperty(protocol + ".proxyHost", host);
            if (!port.isEmpty()) {
                System.setProperty(protocol + ".proxyPort", port);
            }
        }
        if (!nonProxyHosts.isEmpty()) {
            System.setProperty("http.nonProxyHosts", nonProxyHosts);
        }
        Logger.getLogger(ProxySetup.class.getName()).log(Level.INFO, "Using proxy {0}:{1}", new Object[] { host, port });
    }
}
