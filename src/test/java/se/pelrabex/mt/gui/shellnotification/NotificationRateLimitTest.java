/*
 * Checks NotificationRateLimit against the real clock with sleeps, so the single test runs for
 * just over a minute.
 */
package se.pelrabex.mt.gui.shellnotification;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Notifications come at most every three seconds and five a minute; a
 * refused one does not count.
 */
public class NotificationRateLimitTest {

    @Test
    public void tooCloseOrTooManyAreRefused() throws Exception {
        NotificationRateLimit limit = new NotificationRateLimit();
        List<Boolean> accepted = new ArrayList<>();
        long first = System.currentTimeMillis();
        accepted.add(limit.acceptNotification());
        accepted.add(limit.acceptNotification());
        for (int i = 0; i < 5; i++) {
            Thread.sleep(3050);
            accepted.add(limit.acceptNotification());
        }
        // Waits until 60.1 s after the first accepted notification, so that one has left the
        // one-minute window.
        Thread.sleep(first + 60_100 - System.currentTimeMillis());
        accepted.add(limit.acceptNotification());
        // Expected trace: accepted at 0 s, refused at once, accepted at about 3.05, 6.1, 9.15 and
        // 12.2 s, refused at 15.25 s as a sixth within the minute, then accepted at 60.1 s.
        assertEquals(List.of(true, false, true, true, true, true, false, true), accepted);
    }
}
