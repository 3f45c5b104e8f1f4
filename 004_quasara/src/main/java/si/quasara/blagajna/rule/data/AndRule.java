/*
 * Combines two persisted sub-rules with logical AND, so a tree of rules can be stored and
 * evaluated as one node. Evaluation, description and copying each delegate to both children.
 */
package si.quasara.blagajna.rule.data;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.I18n;

@Entity
@DiscriminatorValue("And")
public class AndRule extends Rule {

    /**
     * Cascade ALL means saving or removing this node also saves or removes the child rule. Eager
     * fetch loads the whole subtree together with this node.
     */
    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private Rule rule1;

    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private Rule rule2;

    public AndRule() {
    }

    public AndRule(final Rule rule1, final Rule rule2) {
        super();
        this.rule1 = rule1;
        this.rule2 = rule2;
    }

    public Rule getRule1() {
        return rule1;
    }

    public Rule getRule2() {
        return rule2;
    }

    @Override
    public boolean evaluate(final RuleContext context) {
        // This short-circuits: rule2 is evaluated only when rule1 passes. Both children must be
        // set before evaluation.
        return rule1.evaluate(context) && rule2.evaluate(context);
    }

    @Override
    public String getHumanReadableActivityDescription() {
        return I18n.i18n("AndRule.Description", "{0} and {1}", rule1.getHumanReadableActivityDescription(), rule2.getHumanReadableActivityDescription());
    }

    @Override
    public Rule createCopy() {
        // Each child is copied recursively, so the new tree shares no rule objects with this one.
        return new AndRule(rule1.createCopy(), rule2.createCopy());
    }
}
