/*
 * Builds a small panel that asks which user should be merged into a given remaining user: a
 * heading naming the remaining user, a user picker, and OK/Cancel buttons. Action events from the
 * buttons go to a ForwardingActionListener built with this panel, and listeners added here are
 * kept in the panel's own listener list under ActionListener. getUser returns the picked user and
 * refuses a pick equal to the remaining user.
 */
package si.quasara.blagajna.user.gui.user;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgLabel;

public class UserJoinForm extends JPanel {

    private JPanel mainPanel;
    private JOkCancel okCancel;
    private UserComboBox userSelector;
    private JLabel userLabel;
    private User remainingUser;

    public UserJoinForm(User remainingUser){
        super(new BorderLayout(5, 5));
        // The generated layout must be built first, because the lines below use mainPanel,
        // okCancel and userLabel, which are null until it runs.
        $$$setupUI$$$();
        add(mainPanel);

        this.remainingUser = remainingUser;
        okCancel.addActionListener(new ForwardingActionListener(this));
        // remainingUser must not be null, since its username fills the {0} slot in the heading.
        userLabel.setText(I18n.i18n("UsersForm$UserJoinForm.UserLabel", "User {0} will be joined with", new Object[]{remainingUser.getUsername()}));
    }

    public User getUser(Session s){
        User jointUser = userSelector.getUser();

        // A null selection is returned as is; only a selection equal to the remaining user raises
        // UserException, which carries that user's username.
        if(jointUser != null && jointUser.equals(remainingUser))
            throw new UserException(
                    I18n.i18n(
                            "UserJoinForm.UsersEqualException",
                            "Selected user is the same as original user, please choose a different one!"
                    )
                    , remainingUser.getUsername());
        else
            return jointUser;
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Three rows by two columns: row 0 holds the heading across both columns, row 1 holds the
        // caption and the picker, and row 2 holds the buttons at the right.
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        userSelector = new UserComboBox();
        mainPanel.add(userSelector, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("User:");
        mgLabel1.setZz_i18n("UserJoinForm.UserLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        userLabel = new JLabel();
        // Placeholder text; the constructor replaces it with the translated heading.
        userLabel.setText("Label");
        mainPanel.add(userLabel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
