/*
 * A Swing confirmation panel with a message, an update-from date interval, an optional checkbox
 * and three buttons labelled Update, Don't update and Cancel. The constructor builds the widgets,
 * gives each button a ForwardingActionListener wrapping this panel, and sets the Update and
 * DontUpdate commands so listeners can tell those two buttons apart. Listeners registered through
 * addActionListener are kept in the inherited listenerList, and fireActionPerformed sends each of
 * them one event. Callers fill in the message and date label text. They may call
 * setChangeOnlyLineWithOldPlanCheckBoxText to reveal the checkbox, then read the chosen interval
 * and checkbox state through the getters.
 */
package si.quasara.blagajna.accounting.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JCancel;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.DateUtils;

public class PlanChangeConfirmationForm extends JPanel {

    private JPanel mainPanel;
    private MgLabel messageField;
    private MgButton updateButton;
    private MgButton dontUpdateButton;
    private MgLabel dateLabel;
    private JCancel cancelButton;
    private JDateIntervalChooser dateField;
    private MgCheckBox changeOnlyLinesWithOldPlanCheckBox;

    public PlanChangeConfirmationForm() {
        // BorderLayout with 5-pixel gaps; mainPanel from the designer code becomes its single
        // child at the end of the constructor.
        super(new BorderLayout(5, 5));
        // Must run before anything else, because it creates every widget field used below; without
        // it, the next line would throw a NullPointerException.
        $$$setupUI$$$();
        updateButton.addActionListener(new ForwardingActionListener(this));
        updateButton.setActionCommand("Update");
        dontUpdateButton.addActionListener(new ForwardingActionListener(this));
        dontUpdateButton.setActionCommand("DontUpdate");
        cancelButton.addActionListener(new ForwardingActionListener(this));
        // Hidden by default, so isChangeOnlyLinesWithOldPlan reports false unless a caller opts in
        // by setting the checkbox text.
        changeOnlyLinesWithOldPlanCheckBox.setVisible(false);
        Date date = new Date();

        // The default interval starts at month index 0, day 1 of the current year and has no end
        // (null), so only the start bound is preset.
        dateField.setDateInterval(
                new DateInterval(
                        DateUtils.createDate(DateUtils.getYear(date), 0, 1),
                        null));

        // Called after setupUI so mainPanel is not null; BorderLayout places it in the center.
        add(mainPanel);
    }

    public DateTimeInterval getDateTimeInterval() {
        // Returns whatever the chooser currently holds, including the open-ended default if the
        // user changed nothing.
        return dateField.getDateTimeInterval();
    }

    public boolean isChangeOnlyLinesWithOldPlan() {
        // The visibility test keeps a selection from counting while the checkbox is hidden, so
        // this is always false until the checkbox text has been set.
        return changeOnlyLinesWithOldPlanCheckBox.isVisible()
                && changeOnlyLinesWithOldPlanCheckBox.isSelected();
    }

    public void setMessage(String message) {
        this.messageField.setText(message);
    }

    public void setDateLabel(String dateLabel) {
        this.dateLabel.setText(dateLabel);
    }

    public void setChangeOnlyLineWithOldPlanCheckBoxText(String text) {
        // The default text from setupUI contains a '{0}' placeholder, and this call replaces it
        // wholesale, so any substitution must be done before the text is passed in. Setting the
        // text is also the only way this class makes the checkbox visible.
        this.changeOnlyLinesWithOldPlanCheckBox.setText(text);
        changeOnlyLinesWithOldPlanCheckBox.setVisible(true);
    }

    public void addActionListener(ActionListener actionListener) {
        // Stores the listener in JComponent's shared listenerList under the ActionListener.class
        // key, separate from other listener types kept there.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Builds one ACTION_PERFORMED event with this panel as its source and the given command, and
     * passes that same event to each registered ActionListener.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(
                this, ActionEvent.ACTION_PERFORMED, actionCommand);

        // getListeners returns a new array, so a listener that removes itself during dispatch does
        // not disturb this loop.
        Object[] listeners = listenerList.getListeners(ActionListener.class);
        for (Object actionListener : listeners) {
            ((ActionListener) actionListener).actionPerformed(actionEvent);
        }

    }

    /**
     * Grid of 4 rows by 2 columns: row 0 holds the message across both columns, row 1 the date
     * label and chooser, row 2 the checkbox across both columns, and row 3 a nested 1-by-3 panel
     * holding the three buttons.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        dateLabel = new MgLabel();
        dateLabel.setText("Update document issued from:");
        dateLabel.setZz_i18n("PlanChangeConfirmationForm.AdjustDocumentsDateFromLabel");
        mainPanel.add(dateLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        updateButton = new MgButton();
        updateButton.setText("Update");
        updateButton.setZz_i18n("PlanChangeConfirmationForm.AdjustButtonLabel");
        panel1.add(updateButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dontUpdateButton = new MgButton();
        // The constructor sets this same command again after setup.
        dontUpdateButton.setActionCommand("DontUpdate");
        dontUpdateButton.setText("Don't update");
        dontUpdateButton.setZz_i18n("PlanChangeConfirmationForm.DoNotAdjustButtonLabel");
        panel1.add(dontUpdateButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancelButton = new JCancel();
        panel1.add(cancelButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateField = new JDateIntervalChooser();
        mainPanel.add(dateField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        messageField = new MgLabel();
        messageField.setText("Label");
        messageField.setWrapWidth(500);
        mainPanel.add(messageField, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        changeOnlyLinesWithOldPlanCheckBox = new MgCheckBox();
        // The checkbox becomes visible only through setChangeOnlyLineWithOldPlanCheckBoxText,
        // which overwrites this text.
        changeOnlyLinesWithOldPlanCheckBox.setText("Change only those lines where current plan is '{0}'");
        mainPanel.add(changeOnlyLinesWithOldPlanCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // The same panel the constructor adds as this form's child.
        return mainPanel;
    }

}
