/*
 * Builds a dialog that asks for a search text and a replacement text. $$$setupUI$$$ must run first
 * in the constructor, because mainPanel is null until then and OkCancelPanel wraps it. One
 * listener on the OkCancelPanel handles every command. Only "OK" passes both texts to the
 * ReplaceCallback, and any command disposes the dialog.
 */
package si.quasara.blagajna.common.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.panel.OkCancelPanel;

/**
 * Asks what text to replace and with what, and hands both to the callback on OK.
 */
public class ReplaceDialog extends MgDialog {

    /**
     * Receives both texts exactly as typed: not trimmed, and possibly empty.
     */
    public interface ReplaceCallback {
        void handleReplace(String what, String with);
    }

    private JPanel mainPanel;
    private MgTextField whatField;
    private MgTextField withField;

    public ReplaceDialog(JComponent owner, final ReplaceCallback callback) {
        super(owner, I18n.i18n("ServicePointsTable.ReplaceDialog.Title", "Replace"), true);
        $$$setupUI$$$();
        OkCancelPanel okCancelPanel = new OkCancelPanel(mainPanel);
        okCancelPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Any other command skips the callback but still falls through to dispose, so the
                // dialog closes either way.
                if ("OK".equals(e.getActionCommand())) {
                    callback.handleReplace(whatField.getText(), withField.getText());
                }
                dispose();
            }
        });
        setContentPane(okCancelPanel);
        pack();
        // This runs after pack so the final size is known when the dialog is centred on its owner.
        setLocationRelativeTo(getOwner());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // The grid has 2 rows by 2 columns, with labels in column 0 and text fields in column 1.
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel whatLabel = new MgLabel();
        whatLabel.setText("Replace:");
        whatLabel.setZz_i18n("ReplaceDialog.WhatLabel");
        mainPanel.add(whatLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        whatField = new MgTextField();
        // Only the field columns grow with the dialog. Dimension(200, -1) is the preferred size,
        // giving a width of 200 and leaving the height to the field.
        mainPanel.add(whatField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null, 0, false));
        final MgLabel withLabel = new MgLabel();
        withLabel.setText("With:");
        withLabel.setZz_i18n("ReplaceDialog.WithLabel");
        mainPanel.add(withLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        withField = new MgTextField();
        mainPanel.add(withField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null, 0, false));
    }

    /**
     * Returns the designer-built panel, not the content pane; the content pane is the
     * OkCancelPanel that wraps this panel.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
