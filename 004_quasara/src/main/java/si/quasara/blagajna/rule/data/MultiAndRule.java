/*
 * Evaluates a list of rules with logical AND, in memory only. It carries no entity mapping, so it
 * is not persisted.
 */
package si.quasara.blagajna.rule.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Not mapped
public class MultiAndRule extends Rule {

    private List<Rule> rules;

    public MultiAndRule() {
        // Goes through the list constructor, which builds a mutable ArrayList, so addRule still
        // works.
        this(Collections.<Rule>emptyList());
    }

    public MultiAndRule(final List<Rule> rules) {
        super();
        this.rules = new ArrayList<>(rules);
    }

    public void addRule(final Rule rule) {
        rules.add(rule);
    }

    @Override
    public boolean evaluate(final RuleContext context) {
        for (Rule rule : rules) {
            // Null entries are skipped rather than failing, an empty list gives true, and
            // evaluation stops at the first false.
            if (rule != null) {
                boolean result = rule.evaluate(context);
                if (!result) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String getHumanReadableActivityDescription() {
        return "Multi and rule";
    }

    @Override
    public Rule createCopy() {
        // The new list holds the same rule objects.
        return new MultiAndRule(rules);
    }
}
