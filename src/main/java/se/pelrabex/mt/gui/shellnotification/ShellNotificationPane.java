/*
 * Shows a list of shell notifications as HTML in a JavaFX WebView inside a Swing panel. The
 * constructor builds the page from a bundled template, replacing its £-delimited placeholders with
 * theme colours, layout values and one block per notification, then loads it on the JavaFX thread.
 * Java objects for logging, closing and each message by unique key are published on the page's
 * window object. After the first document change the pane sizes itself to the height read from the
 * page, capped at 400, and hands itself to onInitialized on the Swing event thread.
 */
package se.pelrabex.mt.gui.shellnotification;

import com.sun.webkit.WebPage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.lang.reflect.Field;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;

import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ShellNotificationHTML;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ShellNotificationPane extends JPanel {

    /**
     * Read once when the class loads; the whole resource becomes one string reused by every pane.
     */
    private final static String NOTIFICATION_TEMPLATE = readNotificationTemplate();

    private final int prefWidth = 500;
    private final Map<String, ShellNotificationHTML> map;
    private final Console console = new Console();
    /**
     * Null when no close action was given; no close buttons are rendered then and the date padding
     * shrinks to 10px.
     */
    private final Closer closeBtnClicked;

    /**
     * Wraps the close Runnable in an object published to page script as closeButtonClicked, whose
     * run method the page can call.
     */
    public static class Closer {
        private final Runnable action;

        public Closer(Runnable action) {
            this.action = action;
        }

        public void run() {
            action.run();
        }
    }


    public ShellNotificationPane(
            List<ShellNotification> ns,
            Consumer<ShellNotificationPane> onInitialized,
            Runnable closer) {

        setOpaque(false);
        setLayout(new BorderLayout());
        this.closeBtnClicked = closer == null ? null : new Closer(closer);
        // More than seven notifications turns on the template's autoCollapse flag; seven or fewer
        // leave it false.
        boolean autoCollapse = ns.size() > 7;
        JFXPanel container = new JFXPanel() {
            
            /**
             * Cap scale so that the resulting number is integer.
             *
             * To prevent blurry display.
             */
            private int capScaleToInt(int number, double scale) {
                double ws = number * scale;
                while(Double.toString(ws).endsWith(".25") ||
                        Double.toString(ws).endsWith(".75")) {
                    number--;
                    ws = number * scale;
                }
                return number;
            }

            @Override
            public void setBounds(int x, int y, int width, int height){
                // The scale comes from the screen transform of the panel's graphics configuration,
                // so width and height are capped separately, each by its own axis scale.
                double scaleX = getGraphicsConfiguration().getDefaultTransform().getScaleX();
                double scaleY = getGraphicsConfiguration().getDefaultTransform().getScaleY(); 
                int w = capScaleToInt(width, scaleX);
                int h = capScaleToInt(height, scaleY);
                super.setBounds(x, y, w, h);
            }
        };
        
        container.setOpaque(false);
        add(container, BorderLayout.CENTER);
        // Keyed by each message's unique value for the page's links member; two notifications with
        // the same unique value make Collectors.toMap throw IllegalStateException here.
        map = ns.stream()
                .map(note -> note.getMessage())
                .collect(Collectors.toMap(msg->msg.getUnique(), msg->msg));

        // Keeps the JavaFX runtime running after its last window closes, so later panes can still
        // use Platform.runLater.
        Platform.setImplicitExit(false);
        // All WebView work happens on the JavaFX thread; the Swing side only receives the result
        // through invokeLater below.
        Platform.runLater(()->{

            String content = buildSite(ns, autoCollapse);
            WebView wv = new WebView();
            wv.setPrefWidth(prefWidth);
            wv.setPrefHeight(100);
            Scene scene = new Scene(wv);
            scene.setFill(Color.TRANSPARENT);
            container.setScene(scene);

            JSObject global = (JSObject) wv.getEngine()
                    .executeScript("window");

            global.setMember("fullHeight", 0);
            global.setMember("console", console);
            global.setMember("closeButtonClicked", closeBtnClicked);
            global.setMember("links" ,this.map);
            // Fires on the first document change after loadContent and removes itself at once, so
            // the setup below runs a single time.
            ChangeListener<Document> cl = new ChangeListener<Document>() {
                @Override
                public void changed(
                        ObservableValue<? extends Document> observable,
                        Document oldValue,
                        Document newValue) {
                    wv.getEngine().documentProperty().removeListener(this);

                    try {
                        // Reaches the engine's private page field by reflection to give the page a
                        // fully transparent background to match the transparent scene fill; any
                        // failure there is swallowed.
                        Field f = wv.getEngine().getClass().getDeclaredField("page");
                        f.setAccessible(true);
                        WebPage p = (WebPage) f.get(wv.getEngine());
                        p.setBackgroundColor((new java.awt.Color(0,0,0,0)).getRGB());
                    } catch (Exception e){
                        // background stays as default if the page is not reachable
                    }

                    // the window set up before loadContent is gone with the old document
                    JSObject global = (JSObject) wv.getEngine().executeScript("window");
                    global.setMember("console", console);
                    global.setMember("closeButtonClicked", closeBtnClicked);
                    global.setMember("links", ShellNotificationPane.this.map);
                    // Read after the document is set, so it holds whatever page script stored; the
                    // preferred height is that plus one, capped at 400, so 250 gives 251 and 600
                    // gives 400.
                    Integer height = (Integer)global.getMember("fullHeight");
                    // Swing sizes change only on the event thread, and onInitialized runs after
                    // the size is set so the caller lays out the pane at its final height.
                    SwingUtilities.invokeLater(()->{
                        container.setPreferredSize(
                                new Dimension(prefWidth,
                                        Math.min(height+1, 400)));
                        onInitialized.accept(ShellNotificationPane.this);
                    });
                }
            };
            wv.getEngine().documentProperty().addListener(cl);
            wv.getEngine().loadContent(content);
        });
    }


    /**
     * The \Z delimiter makes next return everything up to the end of input, so the whole UTF-8
     * template is read as a single token.
     */
    private static String readNotificationTemplate() {
        return new Scanner( ShellNotificationPane.class.getResourceAsStream(
                                                           "/notification_template/index.html"),
                            "UTF-8")
                .useDelimiter("\\Z")
                .next();
    }


    /**
     * Placeholders are filled with replaceAll, whose patterns and replacement text here hold no
     * regex or group characters; the notes' markup goes in through plain replace, so any $ or
     * backslash in a message is inserted literally.
     */
    private String buildSite(List<ShellNotification> ns, boolean autoCollapse) {

        java.awt.Color green = UIColorScheme.PELRABEX_GREEN_LIGHT;
        java.awt.Color orange = UIColorScheme.PELRABEX_ORANGE_LIGHT;
        java.awt.Color red = UIColorScheme.PELRABEX_RED;
        java.awt.Color gray = UIColorScheme.PELRABEX_GRAY_LIGHT;

        // Colours become CSS rgb() strings; red 255, green 128, blue 0 gives rgb(255, 128, 0).
        String infoColor = "rgb(" + green.getRed() + ", " 
                                  + green.getGreen() + ", " 
                                  + green.getBlue() + ")";
        String warnColor = "rgb(" + orange.getRed() + ", " 
                                  + orange.getGreen() + ", " 
                                  + orange.getBlue() + ")";
        String errorColor = "rgb(" + red.getRed() + ", " 
                                   + red.getGreen() + ", " 
                                   + red.getBlue() + ")";
        String iconColor = "rgb(" + gray.getRed() + ", " 
                                  + gray.getGreen() + ", " 
                                  + gray.getBlue() + ")";

        String result = NOTIFICATION_TEMPLATE;
        // 408px is the page's content width, narrower than the 500-pixel WebView width.
        result = result.replaceAll("£preferredWidth£", "408px");
        result = result.replaceAll("£iconColor£", iconColor);
        result = result.replaceAll("£infoColor£", infoColor);
        result = result.replaceAll("£warnColor£", warnColor);
        result = result.replaceAll("£errorColor£", errorColor);
        result = result.replaceAll("£autoCollapse£", autoCollapse ? "true" : "false");
        result = result.replaceAll("£date-padding£", closeBtnClicked != null ? "40px" : "10px");

        StringBuilder body = new StringBuilder();
        for(ShellNotification note : ns) {
            // The lowercased category name selects the CSS class note-<category>.
            String category = note.getCategory().toString().toLowerCase();
            // Titles are escaped as text, while the message is appended through its toString as
            // markup.
            String title = escapeHtml(note.getTitle());
            ShellNotificationHTML msg = note.getMessage();
            String date = note.getDate().format(DateTimeFormatter.ofPattern("dd MMM uuuu HH:mm"));

            body.append("<div class='note note-").append(category).append("'>\n")
                .append("<div class='note-icon'></div>\n")
                .append("<div class='note-header'>")
                .append("<div class='note-title'>").append(title).append("</div>\n");
                // The date is shown only for notifications marked to show as unread.
                if(note.isShowAsUnread()) {
                    body.append("<div class='note-date'>").append(date).append("</div>\n");
                }
                // Each note gets a close span only when a close action exists.
                if(closeBtnClicked != null) {
                    body.append("<span id='close-button' class='close'></span>\n");
                }
                body.append("</div>")
                .append("<div class='note-detail'>\n")
                .append(msg)
                .append("</div>\n")
                .append("</div>\n");
        }
        result = result.replace("£content£", body.toString());
        return result;
    }

    /**
     * Replaces the five HTML-special characters with entities and passes all others through; a
     * null title returns null, which StringBuilder.append writes as the text null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Published as window.console, so page script calling log, info, warn or error writes to
     * java.util.logging at INFO, INFO, WARNING or SEVERE; a Throwable is logged with its stack
     * trace, anything else by toString, and the logger name is the Class's toString, which starts
     * with "class ".
     */
    public class Console {
        public void log(Object msg) {
            Logger.getLogger(getClass().toString()).log(Level.INFO, msg.toString());
        }
        public void info(Object err) {
            if (err instanceof Throwable) {
                Logger.getLogger(getClass().toString()).log(Level.INFO, "", (Throwable) err);
            } else {
                Logger.getLogger(getClass().toString()).log(Level.INFO, err.toString());
            }
        }
        public void warn(Object err) {
            if (err instanceof Throwable) {
                Logger.getLogger(getClass().toString()).log(Level.WARNING, "", (Throwable) err);
            }
            else {
                Logger.getLogger(getClass().toString()).log(Level.WARNING, err.toString());
            }
        }
        public void error(Object err) {
            if (err instanceof Throwable) {
                Logger.getLogger(getClass().toString()).log(Level.SEVERE, "", (Throwable) err);
            } else {
                Logger.getLogger(getClass().toString()).log(Level.SEVERE, err.toString());
            }
        }
    }
}
