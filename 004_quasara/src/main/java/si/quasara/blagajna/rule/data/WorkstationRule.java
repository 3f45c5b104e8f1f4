/*
 * Persisted rule that matches when the context's workstation is in a chosen set of workstations,
 * stored through a many-to-many join table. Its description names each workstation, and its copy
 * has a set of its own.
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
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.util.StringUtils;

@Entity
@DiscriminatorValue("Workstation")
public class WorkstationRule extends Rule {

    @ManyToMany
    @JoinTable(name = "workstation_rule_workstations",
            joinColumns = @JoinColumn(name = "rule_id"),
            inverseJoinColumns = @JoinColumn(name = "workstation_id"))
    private Set<Workstation> workstations = new HashSet<Workstation>();

    public WorkstationRule() {

    }

    /**
     * Keeps the given set by reference, not a copy, so outside changes to it alter this rule.
     */
    public WorkstationRule(Set<Workstation> workstations) {
        this.workstations = workstations;
    }

    @Override
    public boolean evaluate(RuleContext context) {
        // Membership uses Workstation equality in the HashSet; an empty set matches no
        // workstation.
        return workstations.contains(context.getWorkstation());
    }

    public Set<Workstation> getWorkstations() {
        return workstations;
    }

    public void setWorkstations(Set<Workstation> workstation) {
        this.workstations = workstation;
    }

    @Override
    public String getHumanReadableActivityDescription() {
        final List<String> workstationNames = new ArrayList<String>();
        for (Workstation workstation : workstations) {
            workstationNames.add(workstation.getName());
        }

        // Names go to StringUtils.build with ", " and a localized " or " as separators, after a
        // localized prefix.
        return I18n.i18n("WorkstationRule.Prefix", "When the worksation is ") + " " +
                StringUtils.build(workstationNames, ", ",
                        " " + I18n.i18n("WorkstationRule.Or", "or") + " ");
    }

    @Override
    public Rule createCopy() {
        // The same Workstation objects go into a new HashSet, so changing the copy's set leaves
        // this rule's set alone.
        final WorkstationRule rule = new WorkstationRule();
        rule.getWorkstations().addAll(workstations);
        return rule;
    }

}
