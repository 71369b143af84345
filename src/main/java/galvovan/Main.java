/*
 * Starts the application: main sets JVM-wide system properties, prepares application data, logging
 * and proxy support, and logs the arguments with any password masked. It then picks a mode from
 * the first argument. No arguments or "-gui" start the graphical application, "-usb" and "-jnlp"
 * log a message and exit with status 0, and any other first argument hands the rest to the command
 * line interface.
 */
package galvovan;

import galvovan.cli.CommandLineInterface;
import galvovan.logg.LoggZookeeper;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.ParseException;

import se.pelrabex.mt.proxy.ProxySetup;

public class Main {

    /**
     * A display at 100% scaling has an identity default transform, so any other transform, such as
     * a 2x scale, counts as high DPI.
     */
    public static boolean isHiDPIDisplay() {
        GraphicsConfiguration gfxConfig = GraphicsEnvironment
                .getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration();
        AffineTransform transform = gfxConfig.getDefaultTransform();
        return !transform.isIdentity();
    }
    
    public static void dumpThreadStack(Thread t) {
        StringBuilder b = new StringBuilder();
        b.append('\n');
        try {
            for (StackTraceElement e : t.getStackTrace()) {
                b.append(e.toString()).append('\n');
            }
        } catch (SecurityException e) {
            
        }
    }

    public static void main(String[] args) throws Exception {
	// Set before anything else runs so that any later JAXP lookup of an XPathFactory for the DOM
	// object model gets Saxon's factory.
	System.setProperty("javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom",
		"net.sf.saxon.xpath.XPathFactoryImpl");
        System.setProperty("sun.security.jgss.native", "true");
        if( Application.WINDOWS ) {
            Logger.getLogger(Main.class.getName()).info("Setting javax.net.ssl.trustStoreType=WINDOWS-ROOT");
            try {
                // Only a probe: if the platform has no Windows-ROOT store, getInstance throws, the
                // property stays unset and the default trust store is used.
                KeyStore.getInstance("Windows-ROOT");
                System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
            } catch (KeyStoreException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE,
                    "Failed to set javax.net.ssl.trustStoreType=WINDOWS-ROOT", ex);
            }
        }
        new AppData(Application.getVersion());
        LoggZookeeper.init();
        
        ProxySetup.initialize();
        
        // mask the command line password before logging the arguments
        String[] loggedArgs = args.clone();
        // The bound i + 1 < length skips the last element, which has no value after it; e.g. ["x",
        // "-p", "secret"] is logged as [x, -p, ****] while the cloned-from args keep the real
        // password.
        for (int i = 0; i + 1 < loggedArgs.length; i++) {
            if ("-p".equals(loggedArgs[i]) || "--password".equals(loggedArgs[i])) {
                loggedArgs[i + 1] = "****";
            }
        }
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "Running with arguments: {0}", Arrays.asList(loggedArgs));
        System.setProperty("java.locale.providers", "COMPAT,CLDR");
        if (args.length > 0) {
            try {
                if( args.length > 1 ) {
                    int index = args.length-1;
                    // Only the last argument is inspected, and only when there are at least two; a
                    // value with a further '=' splits into more than two parts and is ignored.
                    if( args[index].startsWith("-user.home=") ) {
                        String[] home = args[index].split("=");
                        if( home.length == 2 ) {
                            String expandedHome = expandEnv(home[1]);
                            System.setProperty("user.home", expandedHome);
                        }
                    }
                }
                if ("-gui".equals(args[0])) {
                    Application.runGUI();                    
                } else if ("-usb".equals(args[0])) {
                    Logger.getLogger(Main.class.getName()).log(Level.INFO, "USB start no longer available");
                    System.exit(0);
                } else if ("-jnlp".equals(args[0])) {
                    Logger.getLogger(Main.class.getName()).log(Level.INFO, "Java WebStart no longer available");
                    System.exit(0);
                } else {
                    System.setProperty("se.pelrabex.commandline", Boolean.toString(true));
                    // args[0] is only the mode selector and is dropped, so the CLI parser sees the
                    // arguments after it.
                    CommandLineInterface.startCLI(Arrays.copyOfRange(args, 1, args.length));
                }
            } catch (ParseException ex) {
                System.out.println("Failed to parse command line: " + ex.getMessage());
            }            
        } else {
            Application.runGUI();
        }
    }
    
    /**
     * Each %NAME% token becomes the environment variable NAME in upper case, or nothing if unset;
     * e.g. "%userprofile%\data" becomes the USERPROFILE value followed by \data.
     */
    private static String expandEnv(String s) {
        Pattern expr = Pattern.compile("\\%([A-Za-z0-9_]+)\\%");
        Matcher matcher = expr.matcher(s);
        while (matcher.find()) {
            String envValue = System.getenv(matcher.group(1).toUpperCase());
            if (envValue == null) {
                envValue = "";
            }
            Pattern subexpr = Pattern.compile(Pattern.quote(matcher.group(0)));
            // Quoting the token and the replacement keeps backslashes and '$' in Windows paths
            // literal instead of regex syntax or group references; replaceAll also covers repeats
            // of the same token.
            s = subexpr.matcher(s).replaceAll(Matcher.quoteReplacement(envValue));
        }
        return s;
    }
}
