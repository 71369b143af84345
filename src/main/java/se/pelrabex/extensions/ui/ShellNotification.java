package se.pelrabex.extensions.ui;

import java.time.LocalDateTime;

/**
 * A message that the shell shows for a while at the lower right; one shown
 * as unread stays among the unread notifications until it is read.
 */
public class ShellNotification {

    public enum Category {
        INFO, WARN, ERROR
    }

    private final String id;
    private final Category category;
    private final String title;
    private final ShellNotificationHTML message;
    private final long duration;
    private final boolean showAsUnread;
    private final LocalDateTime date = LocalDateTime.now();

    /**
     * @param id notifications of the same id are not shown at the same time
     * @param duration how long it is shown, in milliseconds
     */
    public ShellNotification(String id, Category category, String title, ShellNotificationHTML message,
            long duration, boolean showAsUnread) {
        this.id = id;
        this.category = category;
        this.title = title;
        this.message = message;
        this.duration = duration;
        this.showAsUnread = showAsUnread;
    }

    public String getId() {
        return id;
    }

    public Category getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public ShellNotificationHTML getMessage() {
        return message;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isShowAsUnread() {
        return showAsUnread;
    }

    public LocalDateTime getDate() {
        return date;
    }
}
