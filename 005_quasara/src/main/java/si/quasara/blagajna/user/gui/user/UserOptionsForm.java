/*
 * Panel showing a User's sale and work-time options and moving values between the two through
 * BoundComponentUtils, using the property names given to setBoundProperty. setDataAndUpdateForm
 * fills the widgets, isModified compares them with a User, and updateData writes them back. The
 * constructor builds the grid, fills the after-issuing combo with an empty entry and the enum
 * values, and only then adds the grid to the panel.
 */
package si.quasara.blagajna.user.gui.user;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.ActionPerformedAfterIssuingDocument;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.JDiscountField;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.widget.BoundComponentUtils;

/**
 * The user's selling and working options. Each field is bound to the User property of the same
 * name.
 */
public class UserOptionsForm extends JPanel {
    /**
     * All widgets are created in $$$setupUI$$$, so the constructor calls it before filling the
     * combo.
     */
    private JPanel mainPanel;
    private JDiscountField maxDiscountField;
    private MgCheckBox unlimitedDiscountCheckBox;
    private MgCheckBox clockInRequiredBeforeSaleCheckBox;
    private MgCheckBox handleTillOnWorktimeRegistrationCheckBox;
    private MgCheckBox rightHandedCheckBox;
    private MgIntegerField documentDisplayTimeMinutesField;
    private MgComboBox actionPerformedAfterIssuingDocumentComboBox;

    public UserOptionsForm() {
        super(new BorderLayout());
        $$$setupUI$$$();
        // A null entry goes first, ahead of the enum values, giving the combo a blank choice.
        actionPerformedAfterIssuingDocumentComboBox.addItem(null);
        // Lists every ActionPerformedAfterIssuingDocument constant in the order values() returns
        // them.
        actionPerformedAfterIssuingDocumentComboBox.addItems(Arrays.asList(ActionPerformedAfterIssuingDocument.values()));
        add(mainPanel);
        setName("UserOptionsForm");
    }

    /**
     * A null user shows an empty form.
     */
    public void setDataAndUpdateForm(User user) {
        // Substitutes a fresh User, so the widgets show that object's initial property values
        // rather than stale ones.
        BoundComponentUtils.updateView(this, user == null ? new User() : user);
    }

    public void updateData(Session session, User user) {
        // Writes widget values into the given user; unlike the other two methods, no blank User
        // replaces null here, and the session is not passed on.
        BoundComponentUtils.updateModel(this, user);
    }

    public boolean isModified(User user) {
        // Compares with the same kind of blank User that setDataAndUpdateForm shows for null, so a
        // form loaded with null is judged against fresh default values.
        return BoundComponentUtils.isViewModified(this, user == null ? new User() : user);
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Eight rows of two columns: labels in column 0, widgets in column 1, the four check boxes
        // with no label, and a spacer in the last row.
        mainPanel.setLayout(new GridLayoutManager(8, 2, new Insets(10, 10, 10, 10), -1, -1));
        final MgLabel maxDiscountLabel = new MgLabel();
        maxDiscountLabel.setText("Max. discount:");
        maxDiscountLabel.setZz_i18n("UserOptionsForm.MaxDiscountLabel");
        mainPanel.add(maxDiscountLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        maxDiscountField = new JDiscountField();
        // The string must match a User property name, since it names the property the widget is
        // bound to.
        maxDiscountField.setBoundProperty("maxDiscount");
        // Preferred width 80; the field may grow but does not fill the column.
        mainPanel.add(maxDiscountField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null, 0, false));
        unlimitedDiscountCheckBox = new MgCheckBox();
        unlimitedDiscountCheckBox.setText("Unlimited discount");
        unlimitedDiscountCheckBox.setZz_i18n("UserOptionsForm.UnlimitedDiscount");
        unlimitedDiscountCheckBox.setBoundProperty("unlimitedDiscount");
        // Check boxes sit in column 1 of rows 1 to 4 and carry their own text, so column 0 stays
        // empty there.
        mainPanel.add(unlimitedDiscountCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        clockInRequiredBeforeSaleCheckBox = new MgCheckBox();
        clockInRequiredBeforeSaleCheckBox.setText("Clock in required before sale");
        clockInRequiredBeforeSaleCheckBox.setZz_i18n("UserOptionsForm.ClockInRequiredBeforeSale");
        clockInRequiredBeforeSaleCheckBox.setBoundProperty("clockInRequiredBeforeSale");
        mainPanel.add(clockInRequiredBeforeSaleCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        handleTillOnWorktimeRegistrationCheckBox = new MgCheckBox();
        handleTillOnWorktimeRegistrationCheckBox.setText("Acquire and return till on clock in and out");
        handleTillOnWorktimeRegistrationCheckBox.setZz_i18n("UserOptionsForm.HandleTillOnWorktimeRegistration");
        handleTillOnWorktimeRegistrationCheckBox.setBoundProperty("handleTillOnWorktimeRegistration");
        mainPanel.add(handleTillOnWorktimeRegistrationCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        rightHandedCheckBox = new MgCheckBox();
        rightHandedCheckBox.setText("Right handed");
        rightHandedCheckBox.setZz_i18n("UserOptionsForm.RightHanded");
        rightHandedCheckBox.setBoundProperty("rightHanded");
        mainPanel.add(rightHandedCheckBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel documentDisplayTimeLabel = new MgLabel();
        documentDisplayTimeLabel.setText("Document display time [min]:");
        documentDisplayTimeLabel.setZz_i18n("UserOptionsForm.DocumentDisplayTimeLabel");
        mainPanel.add(documentDisplayTimeLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        documentDisplayTimeMinutesField = new MgIntegerField();
        // Holds minutes, as the label says; preferred width 60.
        documentDisplayTimeMinutesField.setBoundProperty("documentDisplayTimeMinutes");
        mainPanel.add(documentDisplayTimeMinutesField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final MgLabel actionAfterIssuingLabel = new MgLabel();
        actionAfterIssuingLabel.setText("After issuing a document:");
        actionAfterIssuingLabel.setZz_i18n("UserOptionsForm.ActionPerformedAfterIssuingDocumentLabel");
        mainPanel.add(actionAfterIssuingLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Created empty; the constructor fills it after this method returns.
        actionPerformedAfterIssuingDocumentComboBox = new MgComboBox();
        actionPerformedAfterIssuingDocumentComboBox.setBoundProperty("actionPerformedAfterIssuingDocument");
        mainPanel.add(actionPerformedAfterIssuingDocumentComboBox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // The spacer in row 7 takes spare vertical space, keeping the option rows packed at the
        // top.
        mainPanel.add(new Spacer(), new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        // Only the three rows with separate labels need setLabelFor; check boxes label themselves.
        maxDiscountLabel.setLabelFor(maxDiscountField);
        documentDisplayTimeLabel.setLabelFor(documentDisplayTimeMinutesField);
        actionAfterIssuingLabel.setLabelFor(actionPerformedAfterIssuingDocumentComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the inner grid, not this panel.
        return mainPanel;
    }
}
