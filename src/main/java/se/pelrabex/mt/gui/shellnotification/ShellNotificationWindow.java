package se.pelrabex.mt.gui.shellnotification;

import java.time.Duration;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.pelrabex.extensions.ui.ShellNotification;

/**
 * A window over the shell frame that shows one notification until its time
 * is up or its close button is clicked.
 */
public class ShellNotificationWindow extends JWindow {

    private final ShellNotification notification;

    private ShellNotificationWindow(JFrame owner, ShellNotification notification) {
        super(owner);
        this.notification = notification;
    }

    /**
     * @return a stage that completes, on the event dispatch thread, with the
     *         window once its content is ready to be shown
     */
    public static CompletionStage<Optional<ShellNotificationWindow>> showFor(ShellNotification notification, JFrame owner,
            Duration duration) {
        CompletableFuture<Optional<ShellNotificationWindow>> ready = new CompletableFuture<>();
        ShellNotificationWindow window = new ShellNotificationWindow(owner, notification);
        Runnable close = () -> SwingUtilities.invokeLater(window::dispose);
        window.add(new ShellNotificationPane(Collections.singletonList(notification), pane -> {
            window.pack();
            Timer timer = new Timer((int) duration.toMillis(), e -> window.dispose());
            timer.setRepeats(false);
            timer.start();
            ready.complete(Optional.of(window));
        }, close));
        return ready;
    }

    public ShellNotification getNotification() {
        return notification;
    }
}
