/*
 * Builds a dialog with the content in the center and a right-aligned button row below it, the
 * given buttons first and a localized Close last. Close is the default button, so Enter disposes
 * of the dialog, as does the window's close box. Its size comes from pack at the end of the
 * constructor.
 */
package se.pelrabex.mt.ui.dialog;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog showing one component over a row of buttons that ends with Close.
 */
public class UIDialog extends JDialog {

    public UIDialog(Frame owner, boolean modal, String title, JComponent content, JButton... buttons) {
        super(owner, title, modal);
        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton button : buttons) {
            buttonRow.add(button);
        }
        JButton close = new JButton(Babel.getInstance().getLanguageBundle().getString("UIDialog.close"));
        close.addActionListener(e -> dispose());
        buttonRow.add(close);
        getRootPane().setDefaultButton(close);
        // Gives the content a 12-pixel margin on the top and sides, replacing any border it
        // already had.
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
        add(content, BorderLayout.CENTER);
        add(buttonRow, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }
}
