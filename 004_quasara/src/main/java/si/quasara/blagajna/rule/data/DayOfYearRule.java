/*
 * Matches when the context timestamp falls into any of a set of recurring intervals within a year.
 * Each interval is a SubYearDateInterval persisted through a custom Hibernate type in table
 * rule_interval_of_year. Evaluation is an OR over the intervals, so an empty set never matches.
 * The description renders each interval's bounds by placing them in a fixed year.
 */
package si.quasara.blagajna.rule.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

@Entity
@DiscriminatorValue("IntervalsOfYear")
public class DayOfYearRule extends Rule {

    @CollectionOfElements
    @JoinTable(name = "rule_interval_of_year", joinColumns = @JoinColumn(name = "rule_id"))
    @Type(type = "si.quasara.blagajna.rule.data.SubYearDateInterval")
    private Set<SubYearDateInterval> intervalsOfYear = new TreeSet<>();

    public DayOfYearRule() {
    }

    public DayOfYearRule(final SubYearDateInterval... dateIntervals) {
        addDateIntervals(dateIntervals);
    }

    public DayOfYearRule(final Set<SubYearDateInterval> dateIntervals) {
        // Copies the elements into this rule's own TreeSet, so later changes to the argument do
        // not reach the rule.
        intervalsOfYear.addAll(dateIntervals);
    }

    @Override
    public boolean evaluate(final RuleContext context) {
        return isDateIncluded(context.getTimestamp());
    }

    private boolean isDateIncluded(final Date date) {
        // Stops at the first interval that includes the date. How bounds and wrapping across the
        // year end are treated is decided by SubYearDateInterval.isDateIncluded.
        for (SubYearDateInterval dateInterval : intervalsOfYear)
            if (dateInterval.isDateIncluded(date))
                return true;
        return false;
    }

    public void addDateIntervals(final SubYearDateInterval... dateIntervals) {
        // A null array throws NullPointerException here.
        for (SubYearDateInterval dateInterval : dateIntervals)
            addDateInterval(dateInterval);
    }

    public void addDateInterval(final SubYearDateInterval dateInterval) {
        intervalsOfYear.add(dateInterval);
    }

    public void removeDateInterval(final SubYearDateInterval dateInterval) {
        intervalsOfYear.remove(dateInterval);
    }

    public Set<SubYearDateInterval> getIntervalsOfYear() {
        return intervalsOfYear;
    }

    @Override
    public String getHumanReadableActivityDescription() {
        SimpleDateFormat dateFormat = I18n.getDateFormat(DateFormatKey.MONTH_DAY_SHORT);
        List<String> list = new LinkedList<>();
        for (SubYearDateInterval dateInterval : getIntervalsOfYear()) {
            // The year 2000 only carries the month and day so the formatter can print them. As a
            // leap year, it has a 29 February.
            list.add(dateFormat.format(dateInterval.getFromCalendar(2000).getTime()) + " " + I18n.i18n("DayOfYearRule.And", "and") + " " + dateFormat.format(dateInterval.getToCalendar(2000).getTime()));
        }
        // For example, two intervals read as "Between A and B or between C and D".
        return I18n.i18n("DayOfYearRule.Prefix", "Between") + " " + StringUtils.build(list, " " + I18n.i18n("DayOfYearRule.OrBetween", "or between") + " ");
    }

    @Override
    public Rule createCopy() {
        // The new set holds the same SubYearDateInterval objects.
        return new DayOfYearRule(intervalsOfYear);
    }

}
