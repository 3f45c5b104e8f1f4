/*
 * Groups the basic, options and privilege-tree forms that edit a party's User role, and passes
 * each load, save and change check on to all three. updateForm reads the party's User role, which
 * may be null, into the forms. updateData writes the forms back and then attaches or removes that
 * role.
 */
package si.quasara.blagajna.user.gui.user;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;

public class UserFormBundle {

    private UserBasicsForm userBasicsForm;
    private UserOptionsForm userOptionsForm;
    private UserPrivilegeTreeForm userPrivilegeTreeForm;

    public UserFormBundle() {
        this.userBasicsForm = new UserBasicsForm();
        this.userOptionsForm = new UserOptionsForm();
        this.userPrivilegeTreeForm = new UserPrivilegeTreeForm();
    }

    public List<? extends JComponent> getComponents() {
        return Arrays.asList(new JPanel[]{userBasicsForm, userOptionsForm, userPrivilegeTreeForm});
    }

    public void updateForm(Party selectedParty, boolean clone) {
        // A null party, or a party with no User role, loads every form with null.
        User selectedUser = selectedParty == null ? null : (User) selectedParty.getRole(User.class);
        userBasicsForm.updateForm(selectedUser, clone);
        userOptionsForm.setDataAndUpdateForm(selectedUser);
        userPrivilegeTreeForm.updateForm(selectedUser);
    }

    public void updateData(Session s, Party selectedParty, boolean userRoleSelected) {
        User selectedUser = (User) selectedParty.getRole(User.class);
        if (userRoleSelected) {
            // The options and privilege forms write into the User returned by the basics form, not
            // the one read from the party.
            selectedUser = userBasicsForm.updateData(s, selectedUser, selectedParty);
            userOptionsForm.updateData(s, selectedUser);
            userPrivilegeTreeForm.updateData(selectedUser);
            // The role is added only when the party does not already contain it, which avoids a
            // duplicate entry.
            if (!selectedParty.getRoles().contains(selectedUser))
                selectedParty.addRole(selectedUser);
        } else {
            // remove role
            selectedParty.removeRole(selectedUser);
        }
    }

    public boolean isModified(User user) {
        // Stops at the first form that reports a change.
        return userBasicsForm.isModified(user)
                || userOptionsForm.isModified(user)
                || userPrivilegeTreeForm.isModified(user);
    }

    public boolean hasRole(Party selectedParty) {
        return selectedParty != null && selectedParty.getRole(User.class) != null;
    }
}
