/*
 * Matches when the current user holds at least one of a set of roles. The roles are linked
 * many-to-many through table role_rule_roles (rule_id, role_id).
 */
package si.quasara.blagajna.rule.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.Role;
import si.quasara.common.util.StringUtils;

@Entity
@DiscriminatorValue("Role")
public class RoleRule extends Rule {

    @ManyToMany
    @JoinTable(name = "role_rule_roles", joinColumns = @JoinColumn(name = "rule_id"), inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<Role> roles = new HashSet<>();

    public RoleRule() {
    }

    public RoleRule(final Set<Role> roles) {
        super();
        setRoles(roles);
    }

    @Override
    public boolean evaluate(final RuleContext context) {
        // The context must have a user. Each of the user's roles is looked up in this rule's set,
        // so a user with no roles never matches.
        for (Role role : context.getUser().getRoles()) {
            if (roles.contains(role)) {
                return true;
            }
        }
        return false;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(final Set<Role> roles) {
        // Stores the given set itself, not a copy, so later changes the caller makes to it show
        // through.
        this.roles = roles;
    }

    @Override
    public String getHumanReadableActivityDescription() {
        // The names follow HashSet iteration, so their order in the text is not fixed.
        List<String> list = new ArrayList<>(roles.size());
        for (Role role : roles) {
            list.add(role.getName());
        }
        return I18n.i18n("RoleRule.Prefix", "When the current user's role is") + " " + StringUtils.build(list, ", ", " " + I18n.i18n("RoleRule.Or", "or") + " ");
    }

    @Override
    public Rule createCopy() {
        RoleRule rule = new RoleRule();
        // Fills the new rule's own HashSet, so the copy shares the Role entities but not the
        // collection.
        rule.getRoles().addAll(roles);
        return rule;
    }

}
