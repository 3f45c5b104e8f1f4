/*
 * Panel for changing a password: the constructor builds the grid, hides the current-password row
 * when asked, and wires OK and Cancel to checks that end in a custom action event. Listeners
 * register through addActionListener on the panel's own listener list. After they hear
 * "PasswordChanged" they read the new password with getPassword. A failed check throws
 * UserException out of the OK handler, so no event is sent.
 */
package si.quasara.blagajna.user.gui.user;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgPasswordField;

/**
 * Asks for a new password twice. Without oldPasswordNotRequired, the user's current password is
 * asked first and checked. OK fires "PasswordChanged", Cancel fires "Cancel".
 */
public class ChangePasswordForm extends JPanel {
    /**
     * Created in $$$setupUI$$$, which the constructor must call before touching any of these
     * fields.
     */
    private JPanel mainPanel;
    private MgLabel oldPasswordLabel;
    private MgPasswordField oldPasswordField;
    private MgPasswordField newPasswordField;
    private MgPasswordField retypedPasswordField;
    private MgButton okButton;
    private MgButton cancelButton;

    /**
     * May be null; then the current password is never checked, even when its field is visible.
     */
    private final User user;

    public ChangePasswordForm(User user, boolean oldPasswordNotRequired) {
        super(new BorderLayout());
        this.user = user;
        // Must run first: it creates mainPanel and every field the following lines use.
        $$$setupUI$$$();
        add(mainPanel);
        // Label and field are hidden together, and the OK handler reads the field's visibility to
        // decide whether to check it.
        oldPasswordLabel.setVisible(!oldPasswordNotRequired);
        oldPasswordField.setVisible(!oldPasswordNotRequired);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Checks the current password only when its field is shown and a user is given;
                // with oldPasswordNotRequired true, for example, this test is skipped.
                if (oldPasswordField.isVisible() && user != null
                        && !user.isPasswordValid(new String(oldPasswordField.getPassword()))) {
                    throw new UserException(I18n.i18n("ChangePasswordForm.WrongOldPassword", "The current password is wrong"));
                }
                // Compares the new and retyped text exactly; two empty fields match and pass.
                if (!getPassword().equals(new String(retypedPasswordField.getPassword()))) {
                    throw new UserException(I18n.i18n("ChangePasswordForm.RetypeMismatch", "Typed and retyped passwords do not match"));
                }
                // Reached only when both checks passed.
                fireActionPerformed("PasswordChanged");
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed("Cancel");
            }
        });
    }

    /**
     * Builds a new String from the field's char array on each call.
     */
    public String getPassword() {
        return new String(newPasswordField.getPassword());
    }

    /**
     * Stores the listener in JComponent's listenerList, which fireActionPerformed reads.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    private void fireActionPerformed(String actionCommand) {
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        // Each registered listener gets the same event with this panel as source; one that throws
        // stops the loop for the rest.
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(event);
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Four rows of two columns: current, new and retyped password, then the buttons panel
        // spanning both columns.
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(10, 10, 10, 10), -1, -1));
        oldPasswordLabel = new MgLabel();
        oldPasswordLabel.setText("Current password:");
        oldPasswordLabel.setZz_i18n("ChangePasswordForm.OldPasswordLabel");
        // Labels are fixed-size in column 0, while the fields in column 1 fill horizontally.
        mainPanel.add(oldPasswordLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        oldPasswordField = new MgPasswordField();
        // Password fields ask for a preferred width of 150 pixels and may grow.
        mainPanel.add(oldPasswordField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel newPasswordLabel = new MgLabel();
        newPasswordLabel.setText("New password:");
        newPasswordLabel.setZz_i18n("ChangePasswordForm.NewPasswordLabel");
        mainPanel.add(newPasswordLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        newPasswordField = new MgPasswordField();
        mainPanel.add(newPasswordField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel retypedPasswordLabel = new MgLabel();
        retypedPasswordLabel.setText("Retype password:");
        retypedPasswordLabel.setZz_i18n("ChangePasswordForm.RetypedPasswordLabel");
        mainPanel.add(retypedPasswordLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        retypedPasswordField = new MgPasswordField();
        mainPanel.add(retypedPasswordField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        // Anchored east so OK and Cancel sit at the right edge.
        mainPanel.add(buttonsPanel, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okButton = new MgButton();
        okButton.setText("OK");
        buttonsPanel.add(okButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancelButton = new MgButton();
        cancelButton.setText("Cancel");
        buttonsPanel.add(cancelButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Ties each label to its field for mnemonics and accessibility.
        oldPasswordLabel.setLabelFor(oldPasswordField);
        newPasswordLabel.setLabelFor(newPasswordField);
        retypedPasswordLabel.setLabelFor(retypedPasswordField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns mainPanel, the grid the constructor adds inside this panel.
        return mainPanel;
    }
}
