/*
 * An edit sub-form for a RoleRule built around a single role selector. The selected roles are read
 * through a Hibernate Session taken from this component. They are then used either to build a new
 * rule or to replace the roles of the bound one.
 */
package si.quasara.blagajna.rule.gui;

import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JRoleSelector;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.rule.data.RoleRule;
import si.quasara.blagajna.user.data.Role;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.util.ObjectUtils;

public class RoleRuleSubForm extends ObjectAbstractEditForm<RoleRule> {
    private JRoleSelector roleSelector = new JRoleSelector();

    public RoleRuleSubForm() {
        super(I18n.i18n("RoleRuleSubForm.Title", "Role rule"), false);

        add(roleSelector);
    }

    @Override
    protected void updateForm(boolean isClone) {
        if (this.data != null) {
            roleSelector.setSelectedRoles(data.getRoles());
        }
    }

    @Override
    protected void updateData() {
        Set<Role> selectedRoles = getSelectedRoles();

        if (this.data == null) {
            this.data = new RoleRule(selectedRoles);
        } else {
            this.data.setRoles(selectedRoles);
        }
    }

    @Override
    public boolean isModified() {
        Set<Role> selectedRoles = getSelectedRoles();
        if (this.data == null) {
            // A null or empty selection on a new rule means nothing has been entered.
            return selectedRoles != null && !selectedRoles.isEmpty();
        } else {
            return ObjectUtils.isDifferent(selectedRoles, data.getRoles());
        }
    }

    private Set<Role> getSelectedRoles() {
        // Both updateData and isModified read the selection through this method, so each read
        // fetches the session again.
        Session session = MgWidgetUtils.getSession(this);
        return roleSelector.getSelectedRoles(session);
    }
}
