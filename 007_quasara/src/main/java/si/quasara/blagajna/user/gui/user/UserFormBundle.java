/*
 * Groups the two panels that edit a party's User role, basics and options, so a party form can
 * show, save and compare them as one unit. updateForm pushes the party's User, or null, into both
 * panels. updateData writes back through the basics panel first and hands the User it returns to
 * the options panel. It then attaches or detaches that User on the party.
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

    public UserFormBundle() {
        userBasicsForm = new UserBasicsForm();
        userOptionsForm = new UserOptionsForm();
    }

    public List<? extends JComponent> getComponents() {
        return Arrays.asList(new JPanel[]{userBasicsForm, userOptionsForm});
    }

    public void updateForm(Party party, boolean clone) {
        // A null party clears both panels with a null user.
        User user = party == null ? null : party.getRole(User.class);
        userBasicsForm.updateForm(user, clone);
        userOptionsForm.setDataAndUpdateForm(user);
    }

    public void updateData(Session session, Party party, boolean isUserRoleEnabled) {
        User user = party.getRole(User.class);
        if (isUserRoleEnabled) {
            // The User returned here may not be the one passed in, so the options panel and the
            // role check below use the returned one.
            user = userBasicsForm.updateData(session, user, party);
            userOptionsForm.updateData(session, user);
            // The contains check keeps the same User from being added to the party's roles twice.
            if (!party.getRoles().contains(user)) {
                party.addRole(user);
            }
        } else {
            // With the user role switched off, the party's current User is detached and the
            // panels' contents are not written.
            party.removeRole(user);
        }
    }

    public boolean isModified(User data) {
        // The options panel is not checked once the basics panel already reports a change.
        return userBasicsForm.isModified(data)
                || userOptionsForm.isModified(data);
    }

    public boolean hasRole(Party party) {
        return party != null && party.getRole(User.class) != null;
    }
}
