/*
 * Shows a date chooser, set to today, with OK and Close buttons. OK checks that a date is chosen
 * and hands a RecreateInventoryTask for that date to LongRunningTaskUtils. Close is forwarded to
 * the form's listeners. All components are built by $$$setupUI$$$, which must run before the
 * constructor touches any field because it creates them.
 */
package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.util.DateUtils;

/**
 * Recalculates the inventory from the chosen date on, as a long running task.
 */
public class ManualInventoryCalculationForm extends JPanel {
    /**
     * These components are created only in $$$setupUI$$$, so they stay null until the constructor
     * has called it.
     */
    private JPanel mainPanel;
    private JDateChooser fromDateChooser;
    private JOk okButton;
    private JClose closeButton;

    public ManualInventoryCalculationForm() {
        // Must come first: every line below uses mainPanel, fromDateChooser, okButton or
        // closeButton.
        $$$setupUI$$$();
        add(mainPanel);
        // Defaults to today, so pressing OK at once recalculates from today on.
        fromDateChooser.setDate(DateUtils.today());
        // Only Close is forwarded; OK is handled here and never reaches the listeners.
        closeButton.addActionListener(new ForwardingActionListener(this, true));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Date fromDate = fromDateChooser.getDate();
                // With no date chosen, the ValidationException is thrown out of the listener
                // instead of starting the task.
                if (fromDate == null) {
                    throw new ValidationException(I18n.i18n("ManualInventoryCalculationForm.NoDate", "Enter the date!"));
                }
                // The form is the owner for running the task and is also given to the task along
                // with the chosen start date.
                LongRunningTaskUtils.runTask(ManualInventoryCalculationForm.this, new RecreateInventoryTask(ManualInventoryCalculationForm.this, fromDate));
            }
        });
    }

    /**
     * Listeners are kept in the listenerList inherited from JComponent; they receive the Close
     * button's event.
     */
    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // A 2 by 2 grid: row 0 holds the label and the chooser, and row 1 holds a button panel
        // spanning both columns.
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Recalculate inventory from:");
        mgLabel1.setZz_i18n("ManualInventoryCalculationForm.FromDateLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fromDateChooser = new JDateChooser();
        mainPanel.add(fromDateChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        // One row of three cells: a spacer, then OK, then Close.
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        // The spacer wants to grow, so it takes the extra width and pushes the two buttons to the
        // right.
        panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        okButton = new JOk();
        panel1.add(okButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        closeButton = new JClose();
        panel1.add(closeButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Links the label to the chooser for accessibility and mnemonic focus.
        mgLabel1.setLabelFor(fromDateChooser);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns mainPanel, which the constructor also adds to this panel.
        return mainPanel;
    }
}
