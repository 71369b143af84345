/*
 * Decides whether a shell notification may be shown: a call is refused when less than three
 * seconds have passed since the last accepted one, or when five were accepted within the last
 * minute, and only accepted calls are recorded. Refusals log at most one message per minute
 * between them.
 */
package se.pelrabex.mt.gui.shellnotification;

import java.time.Duration;
import java.util.logging.Logger;
import java.util.stream.LongStream;

public class NotificationRateLimit {
    private static final Logger LOG = Logger.getLogger(NotificationRateLimit.class.getName());

    private static final Duration SHORTEST_INTERVAL = Duration.ofSeconds(3);
    private static final int MAX_PER_MINUTE = 5;
    private static final long MS_PER_MINUTE = 60_000;

    /**
     * Ring of the last five accepted times, each starting at 0, which counts as long ago; with
     * accepts at 0, 3000, 6000, 9000 and 12000 ms, a call at 59999 is refused and one at 60000 is
     * accepted and overwrites the oldest slot.
     */
    private final long[] history = new long[MAX_PER_MINUTE];
    private int nextHistoryIndex = 0;

    private long lastNotificaton = 0;
    private long lastLogMessage = 0;

    /**
     * Return true if the notification should be accepted.
     *
     * If accepted, records current time as sent notification. Does not actually send the notification.
     */
    public boolean acceptNotification() {
        long now = System.currentTimeMillis();
        long timeSinceLast = now - lastNotificaton;
        if (timeSinceLast < SHORTEST_INTERVAL.toMillis()) {
            if (now - lastLogMessage > MS_PER_MINUTE) {
                LOG.info("Rate limiting notification because too short time between two notifications");
                lastLogMessage = now;
            }
            return false;
        }
        long eventsLastMinute = LongStream.of(history)
                .map(time -> now - time)
                .filter(diff -> diff < MS_PER_MINUTE)
                .count();
        if (eventsLastMinute >= MAX_PER_MINUTE) {
            if (now - lastLogMessage > MS_PER_MINUTE) {
                LOG.info("Rate limiting notifications because to many notifications in one minute");
                lastLogMessage = now;
            }
            return false;
        }
        history[nextHistoryIndex] = now;
        nextHistoryIndex = (nextHistoryIndex + 1) % history.length;
        lastNotificaton = now;
        return true;
    }

}
