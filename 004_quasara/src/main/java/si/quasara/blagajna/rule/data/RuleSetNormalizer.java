/*
 * Rewrites a collection of rules into a RuleSet in which a time-of-day window crossing midnight is
 * split in two, so each half can be paired with its own day condition. normalize first calls
 * checkIfRuleSetSupported, and if that throws, the input is wrapped unchanged. Otherwise it sorts
 * the rules into a day-of-week slot, a day-of-month slot and two time slots, and passes every
 * other rule straight through. It then splits at most one over-midnight time rule and joins the
 * two time slots with getCombinedRule. The result is built from a HashSet, so input order is not
 * kept.
 */
package si.quasara.blagajna.rule.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import si.quasara.common.collection.CollectionUtils;

/**
 * Normalizes a set of rules.
 * <p/>
 * DayOfWeekRule and DayOfMonthRule never co-occur. UserRule and RoleRule never co-occur.
 * <p/>
 * A TimeOfDayRule that goes over midnight is split into a part before midnight and a part after midnight;
 * the part after midnight is combined with the after-midnight variants of the day rules.
 */
public class RuleSetNormalizer {

    private static final Logger LOG = Logger.getLogger(RuleSetNormalizer.class);

    /**
     * Relies on the support check passing, which limits each day rule class to one instance and
     * TimeOfDayRule to two; a later rule of the same kind would overwrite its slot.
     */
    public static RuleSet normalize(Collection<Rule> rules) {
        try {
            checkIfRuleSetSupported(rules);
        } catch (final UnsupportedRuleSetException e) {
            // The fallback keeps the input rules as they are, so callers still get a RuleSet for
            // shapes this class cannot split.
            LOG.warn("RuleSet is not supported. It will not be normalized!");
            return new RuleSet(rules);
        }

        List<Rule> normalizedRules = new ArrayList<Rule>();
        DayOfWeekRule dayOfWeekRule = null;
        DayOfMonthRule dayOfMonthRule = null;
        TimeOfDayRule timeOfDayRule1 = null;
        TimeOfDayRule timeOfDayRule2 = null;

        for (Rule rule : rules) {
            if (rule instanceof DayOfWeekRule) {
                dayOfWeekRule = (DayOfWeekRule) rule;
            } else if (rule instanceof DayOfMonthRule) {
                dayOfMonthRule = (DayOfMonthRule) rule;
            } else if (rule instanceof TimeOfDayRule) {
                if (timeOfDayRule1 == null) {
                    timeOfDayRule1 = (TimeOfDayRule) rule;
                } else {
                    timeOfDayRule2 = (TimeOfDayRule) rule;
                }
            } else if (rule instanceof OrRule) {
                // An OrRule is taken to hold two TimeOfDayRules and fills both time slots,
                // replacing any that earlier plain time rules set.
                final OrRule orRule = (OrRule) rule;
                timeOfDayRule1 = (TimeOfDayRule) orRule.getRule1();
                timeOfDayRule2 = (TimeOfDayRule) orRule.getRule2();
            } else {
                normalizedRules.add(rule);
            }
        }

        TimeOfDayRule overMidnightTimeOfDayRule = null;
        // Only the first over-midnight rule found is split. Example: 22:00 to 02:00 gives an
        // over-midnight part from 00:00 to 02:00 and keeps 22:00 to 23:59:59.999 in its slot.
        if (timeOfDayRule1 != null && timeOfDayRule1.isOverMidnight()) {
            overMidnightTimeOfDayRule = timeOfDayRule1.getOverMidnightRule();
            timeOfDayRule1 = timeOfDayRule1.getBeforeMidnightRule();
        } else if (timeOfDayRule2 != null && timeOfDayRule2.isOverMidnight()) {
            overMidnightTimeOfDayRule = timeOfDayRule2.getOverMidnightRule();
            timeOfDayRule2 = timeOfDayRule2.getBeforeMidnightRule();
        }

        final Rule combinedTimeOfDayRule = getCombinedRule(timeOfDayRule1, timeOfDayRule2);
        // Without a midnight crossing the rules stay separate; any of these three may be null and
        // is dropped by removeNullElements below.
        if (overMidnightTimeOfDayRule == null) {
            normalizedRules.add(combinedTimeOfDayRule);
            normalizedRules.add(dayOfWeekRule);
            normalizedRules.add(dayOfMonthRule);
        } else {
            // andRule1 covers the after-midnight window from 00:00 to toTime, joined with the
            // after-midnight variant that each present day rule supplies; andRule2 joins the
            // before-midnight window with the day rules as given.
            final MultiAndRule andRule1 = new MultiAndRule();
            andRule1.addRule(overMidnightTimeOfDayRule);
            if (dayOfWeekRule != null) {
                andRule1.addRule(dayOfWeekRule.getAfterMidnightRule());
            }
            if (dayOfMonthRule != null) {
                andRule1.addRule(dayOfMonthRule.getAfterMidnightRule());
            }

            final MultiAndRule andRule2 = new MultiAndRule();
            andRule2.addRule(combinedTimeOfDayRule);
            andRule2.addRule(dayOfWeekRule);
            andRule2.addRule(dayOfMonthRule);

            // A match on either branch matches the whole window; with 22:00 to 02:00 and a day
            // rule, 01:00 is tested by andRule1 and 23:00 by andRule2.
            normalizedRules.add(new OrRule(andRule1, andRule2));
        }

        // Nulls from empty slots are stripped before the HashSet is built, and the set also
        // collapses rules that compare equal.
        return new RuleSet(new HashSet<Rule>(CollectionUtils.removeNullElements(normalizedRules)));
    }

    /**
     * Check whether the ruleset can even be normalized. At most two TimeOfDayRules and at most one rule of
     * every other type are allowed.
     */
    public static void checkIfRuleSetSupported(Collection<Rule> ruleSet) throws UnsupportedRuleSetException {
        // Counts by exact runtime class, so each concrete rule class has its own counter, while
        // the limit of two is applied through instanceof TimeOfDayRule. Example: a third
        // TimeOfDayRule brings its count to 3 and throws at once, and a second UserRule throws at
        // count 2.
        Map<Class<? extends Rule>, Integer> counterMap = new HashMap<Class<? extends Rule>, Integer>();

        for (Rule rule : ruleSet) {
            Integer count = counterMap.get(rule.getClass());
            count = count == null ? 1 : count + 1;
            counterMap.put(rule.getClass(), count);

            if (rule instanceof TimeOfDayRule) {
                if (count > 2) {
                    throw new UnsupportedRuleSetException("The rules contain more than two TimeOfDayRules");
                }
            } else if (count > 1) {
                throw new UnsupportedRuleSetException("The rules contain more than one " +
                        rule.getClass().getSimpleName());
            }
        }

        // The mutual-exclusion checks run only after every rule has been counted, and at most one
        // of them can report.
        if (counterMap.containsKey(DayOfWeekRule.class) && counterMap.containsKey(DayOfMonthRule.class)) {
            throw new UnsupportedRuleSetException("The rules contain both DayOfWeekRule and DayOfMonthRule.");
        } else if (counterMap.containsKey(UserRule.class) && counterMap.containsKey(RoleRule.class)) {
            throw new UnsupportedRuleSetException("The rules contain both UserRule and RoleRule.");
        }
    }

    /** Combine two Rule objects into one. */
    private static Rule getCombinedRule(TimeOfDayRule timeOfDayRule1, TimeOfDayRule timeOfDayRule2) {
        if (timeOfDayRule2 == null) {
            if (timeOfDayRule1 == null) {
                return null;
            }

            return timeOfDayRule1;
        }

        return new OrRule(timeOfDayRule1, timeOfDayRule2);
    }

    /**
     * Checked, so normalize has to catch it, and it does so by falling back to the unnormalized
     * set.
     */
    public static class UnsupportedRuleSetException extends Exception {
        public UnsupportedRuleSetException(String message) {
            super(message);
        }
    }

}
