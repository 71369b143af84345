/*
 * Loads the image once at construction and takes the drawn size from the URL text; paintIcon
 * scales the image to a square of that size, and both dimension methods return it, so layout is
 * the same whether or not the image loaded.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import se.pelrabex.mt.tools.URLS;

/**
 * An icon read from a URL, drawn at the size its path names (icon:t24/...,
 * icon:model/16/..., .../24x24/...). An icon whose image can't be read is
 * blank at that size.
 */
public class HiDpiIcon implements Icon {

    /**
     * Matches digits after '/', ':' or 't' and before '/', with an optional xN part: "icon:t24/a"
     * gives 24, and in "icon:model/16/a" the digits after "/" give 16.
     */
    private static final Pattern SIZE = Pattern.compile("[/:t](\\d+)(x\\d+)?/");
    private static final int DEFAULT_SIZE = 16;

    private final Image image;
    private final int size;

    public HiDpiIcon(String url) {
        this(URLS.createURL(url));
    }

    public HiDpiIcon(URL url) {
        Matcher matcher = SIZE.matcher(String.valueOf(url));
        // A null URL becomes the text "null", which has no match, so the default 16 is used.
        size = matcher.find() ? Integer.parseInt(matcher.group(1)) : DEFAULT_SIZE;
        Image read = null;
        try {
            read = url == null ? null : ImageIO.read(url);
        } catch (IOException ex) {
            Logger.getLogger(HiDpiIcon.class.getName()).log(Level.FINE, "No image at " + url, ex);
        }
        image = read;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, size, size, c);
        }
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
