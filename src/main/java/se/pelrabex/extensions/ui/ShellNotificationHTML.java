package se.pelrabex.extensions.ui;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * The HTML of a notification's message; a link clicked in it is handed to
 * the link handler.
 */
public class ShellNotificationHTML {

    private final String unique = UUID.randomUUID().toString();
    private final String html;
    private final Consumer<String> linkHandler;

    public ShellNotificationHTML(String html, Consumer<String> linkHandler) {
        this.html = html;
        this.linkHandler = linkHandler;
    }

    public String getUnique() {
        return unique;
    }

    public void linkClicked(String href) {
        linkHandler.accept(href);
    }

    /**
     * @return the HTML, in an element that names the message by its unique id
     */
    @Override
    public String toString() {
        return "<div data-unique='" + unique + "'>" + html + "</div>";
    }
}
