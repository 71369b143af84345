/*
 * Draws a row of bars with one highlighted, and a Swing timer moves the highlight every 120 ms and
 * repaints the components passed to start. The timer fires on the event dispatch thread, so the
 * highlight index and the repaints stay on one thread. start, stop and the delayed stop all share
 * that one timer.
 */
package se.pelrabex.mt.ui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * A loading animation: bars lit one after the other, repainting the
 * components that show it.
 */
public class UIBarsLoadIcon implements Icon {

    private static final Color DIM = new Color(0xC8C8C8);
    private static final Color LIT = new Color(0x5A8FD0);

    private final Dimension size;
    private final int bars;
    private final Timer timer;
    private Component[] components = new Component[0];
    private int lit;

    public UIBarsLoadIcon(Dimension size, int bars) {
        this.size = size;
        this.bars = bars;
        timer = new Timer(120, e -> {
            // Wraps around, so with 4 bars the highlight goes 0, 1, 2, 3, 0.
            lit = (lit + 1) % bars;
            for (Component component : components) {
                component.repaint();
            }
        });
    }

    public void start(Component[] components) {
        this.components = components;
        timer.start();
    }

    public void stop() {
        timer.stop();
    }

    /**
     * Stops after the time, then tells the listener.
     */
    public void stop(int millis, ActionListener stopped) {
        // A one-shot timer; the listener receives this delayed timer's event once the animation
        // has stopped.
        Timer later = new Timer(millis, e -> {
            timer.stop();
            stopped.actionPerformed(e);
        });
        later.setRepeats(false);
        later.start();
    }

    public boolean isRunning() {
        return timer.isRunning();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Each bar and each gap take half of a slot: with a width of 80 and 4 bars, the bar width
        // is 10 and bar i starts at x + 20i + 5, with a height of half the icon starting a quarter
        // of the way down.
        int width = size.width / (2 * bars);
        for (int bar = 0; bar < bars; bar++) {
            g.setColor(bar == lit ? LIT : DIM);
            g.fillRect(x + bar * 2 * width + width / 2, y + size.height / 4, width, size.height / 2);
        }
    }

    @Override
    public int getIconWidth() {
        return size.width;
    }

    @Override
    public int getIconHeight() {
        return size.height;
    }
}
