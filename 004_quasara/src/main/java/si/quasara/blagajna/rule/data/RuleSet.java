/*
 * An insertion-ordered, duplicate-free collection of rules, checked together with logical AND.
 */
package si.quasara.blagajna.rule.data;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class RuleSet extends LinkedHashSet<Rule> {

    public RuleSet() {
        super();
    }

    public RuleSet(Collection<Rule> rules) {
        super();
        addAll(rules);
    }

    public boolean evaluate(RuleContext context) {
        for (Rule rule : this) {
            // Stops at the first failing rule, and an empty set gives true.
            if (!rule.evaluate(context)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Iterator<Rule> iterator() {
        return super.iterator();
    }

    public boolean containsOnlyManualRule() {
        // True only when the set holds exactly one rule and that rule is a ManualRule.
        return size() == 1 && iterator().next() instanceof ManualRule;
    }

    public ManualRule getManualRule() {
        // Returns the first rule. Call it only after containsOnlyManualRule returns true: on an
        // empty set next throws NoSuchElementException, and on another kind of rule the cast
        // fails.
        return (ManualRule) iterator().next();
    }
}
