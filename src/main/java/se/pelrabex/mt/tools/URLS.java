package se.pelrabex.mt.tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Makes URLs, among them those of the icon: protocol, where icon:PATH is the
 * class path resource /icons/PATH.
 */
public class URLS {

    private static boolean iconProtocolRegistered;

    /**
     * @throws IllegalArgumentException if the text is not a URL
     */
    public static URL createURL(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Lets the JVM's URLs use the icon: protocol; the second call does nothing.
     */
    public static synchronized void registerIconProtocol() {
        if (iconProtocolRegistered) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> !"icon".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        InputStream in = URLS.class.getResourceAsStream("/icons/" + url.getPath());
                        if (in == null) {
                            throw new FileNotFoundException(url.toString());
                        }
                        return in;
                    }
                };
            }
        });
        iconProtocolRegistered = true;
    }
}
