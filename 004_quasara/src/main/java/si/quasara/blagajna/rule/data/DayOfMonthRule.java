/*
 * Matches when the context timestamp falls on one of a set of calendar days of the month, stored
 * as an element collection in table rule_days_of_month. Every constructor path adds days through
 * addDay, which range-checks them. Evaluation reads the day from a Calendar built from the
 * timestamp. getAfterMidnightRule derives a rule for the following day.
 */
package si.quasara.blagajna.rule.data;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;

import org.hibernate.annotations.CollectionOfElements;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

@Entity
@DiscriminatorValue("DayOfMonth")
public class DayOfMonthRule extends Rule {

    @CollectionOfElements
    @JoinTable(name = "rule_days_of_month", joinColumns = @JoinColumn(name = "rule_id"))
    @Column(name = "day_of_month", length = 25, nullable = false)
    private Set<Integer> daysOfMonth = new TreeSet<>();

    public DayOfMonthRule() {
    }

    /**
     * A null array adds nothing, because addDays skips it.
     */
    public DayOfMonthRule(final int... daysOfMonth) {
        addDays(daysOfMonth);
    }

    /**
     * Goes through addDay so each day is range-checked. A null element would fail when it is
     * unboxed.
     */
    public DayOfMonthRule(final Set<Integer> daysOfMonth) {
        for (Integer day : daysOfMonth)
            addDay(day);
    }

    @Override
    public boolean evaluate(final RuleContext context) {
        Calendar calendar = DateUtils.getCalendar(context.getTimestamp());
        // A chosen day such as 31 simply never matches in shorter months; no fallback to the
        // month's last day is made.
        int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        for (Integer includedDay : daysOfMonth)
            if (currentDayOfMonth == includedDay)
                return true;
        return false;
    }

    public void addDays(final int... daysOfMonth) {
        if (daysOfMonth != null)
            for (int day : daysOfMonth)
                addDay(day);
    }

    public void addDay(final int dayOfMonth) {
        // The check is only against 1 and 31, so for example 30 is accepted even though February
        // has no 30th.
        if (dayOfMonth < 1 || dayOfMonth > 31)
            throw new IllegalArgumentException("Chosen dayOfMonth must be between 1 and 31");
        this.daysOfMonth.add(dayOfMonth);
    }

    public boolean isDayIncluded(final int day) {
        return daysOfMonth.contains(day);
    }

    public void removeDay(final int dayOfMonth) {
        // The int is boxed to Integer, so Set.remove removes that day value. An absent day is
        // ignored.
        daysOfMonth.remove(dayOfMonth);
    }

    public Set<Integer> getDaysOfMonth() {
        return daysOfMonth;
    }

    @Override
    public String getHumanReadableActivityDescription() {
        // Each day number is followed by a period through the separators and the suffix, giving an
        // ordinal style such as "1." in the default text.
        return I18n.i18n("DayOfMonthRule.Prefix", "On the") + " " + StringUtils.build(daysOfMonth, "., ", I18n.i18n("DayOfMonthRule.And", ". and") + " ") + I18n.i18n("DayOfMonthRule.Suffix", ". day of the month");
    }

    @Override
    public Rule createCopy() {
        // The new rule puts the values into its own TreeSet, validating each day again.
        return new DayOfMonthRule(daysOfMonth);
    }

    public DayOfMonthRule getAfterMidnightRule() {
        Set<Integer> days2 = new HashSet<>();
        for (Integer day : getDaysOfMonth()) {
            // day 31 wraps around to day 1
            days2.add(day % 31 + 1);
        }
        // The HashSet order does not matter here, because the constructor re-inserts the days into
        // a sorted set.
        return new DayOfMonthRule(days2);
    }

}
