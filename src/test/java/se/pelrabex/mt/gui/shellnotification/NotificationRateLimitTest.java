package se.pelrabex.mt.gui.shellnotification;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Notifications come at most every three seconds and fewer than five a
 * minute.
 */
public class NotificationRateLimitTest {

    @Test
    public void tooCloseOrTooManyAreRefused() throws Exception {
        NotificationRateLimit limit = new NotificationRateLimit();
        List<Boolean> accepted = new ArrayList<>();
        accepted.add(limit.acceptNotification());
        accepted.add(limit.acceptNotification());
        for (int i = 0; i < 4; i++) {
            Thread.sleep(3050);
            accepted.add(limit.acceptNotification());
        }
        assertEquals(List.of(true, false, true, true, true, false), accepted);
    }
}
