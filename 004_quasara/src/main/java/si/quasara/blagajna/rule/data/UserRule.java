/*
 * Persisted rule that matches when the context's user is one of a chosen set of users, kept in a
 * many-to-many join table; its description lists their usernames.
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
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.StringUtils;

@Entity
@DiscriminatorValue("User")
public class UserRule extends Rule {

    @ManyToMany
    @JoinTable(name = "user_rule_users",
            joinColumns = @JoinColumn(name = "rule_id"),
            inverseJoinColumns = @JoinColumn(name = "user_id"))
    private Set<User> users = new HashSet<User>();

    public UserRule() {

    }

    /**
     * Stores the caller's set by reference, so later changes to it show through in the rule.
     */
    public UserRule(Set<User> users) {
        this.users = users;
    }

    @Override
    public boolean evaluate(RuleContext context) {
        // Relies on User equality for HashSet membership; an empty set never matches.
        return users.contains(context.getUser());
    }

    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(Set<User> users) {
        this.users = users;
    }

    @Override
    public String getHumanReadableActivityDescription() {
        final List<String> list = new ArrayList<String>(users.size());
        for (User user : users) {
            list.add(user.getUsername());
        }

        return I18n.i18n("UserRule.Prefix", "When the user is") + " " +
                StringUtils.build(list, ", ", " " + I18n.i18n("UserRule.Or", "or") + " ");
    }

    @Override
    public Rule createCopy() {
        final UserRule rule = new UserRule();
        // Fills a fresh set with the same User objects, so the two rules' sets can change
        // independently.
        rule.getUsers().addAll(users);
        return rule;
    }

}
