/*
 * Lays out two text lines, a progress bar and a hidden close button in one column, then lets the
 * caller drive them through setters. The caller switches the bar between indeterminate and counted
 * modes, sets its maximum and value, and reveals the close button when nothing is left to wait
 * for.
 */
package se.pelrabex.extender.update.gui;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows the progress of installing and updating extensions: two lines of
 * text over a progress bar, and a close button once there is nothing more to
 * wait for.
 */
public class ExtensionUpdateDialog extends JDialog {

    /**
     * Each label starts as a single space rather than empty so its row keeps a line's height
     * before any text is set.
     */
    private final JLabel text = new JLabel(" ");
    private final JLabel secondText = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton closeButton = new JButton(Babel.getInstance().getLanguageBundle().getString("UIDialog.close"));

    public ExtensionUpdateDialog(Frame owner, boolean modal) {
        super(owner, modal);
        // Zero rows means as many rows as components, all in one column of equal height, with 6
        // pixels between rows.
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(text);
        panel.add(secondText);
        panel.add(progressBar);
        JPanel buttonRow = new JPanel();
        buttonRow.add(closeButton);
        panel.add(buttonRow);
        // Closing only hides the dialog and does not dispose it, so the same instance can be shown
        // again.
        closeButton.addActionListener(e -> setVisible(false));
        // Stays hidden until showCloseButton is called.
        closeButton.setVisible(false);
        add(panel);
        // The preferred size is set before pack, so pack sizes the window to 480 by 200 rather
        // than to its content.
        setPreferredSize(new Dimension(480, 200));
        pack();
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setSecondText(String text) {
        secondText.setText(text);
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisible(visible);
    }

    public void setProgressMax(int max) {
        progressBar.setMaximum(max);
    }

    /**
     * The bar's model clamps the value to its range; with a maximum of 10, a value of 15 shows a
     * full bar.
     */
    public void setValue(int value) {
        progressBar.setValue(value);
    }

    public void showCloseButton() {
        closeButton.setVisible(true);
    }
}
