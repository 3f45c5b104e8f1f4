/*
 * Matches when the context timestamp falls on one of a chosen set of weekdays, stored as a bit
 * mask in a single Byte column. Each DayOfWeek owns the bit at its ordinal. setDays rebuilds the
 * whole mask, and getDays decodes it back into a sorted set. getAfterMidnightRule shifts every
 * chosen day to the next one.
 */
package si.quasara.blagajna.rule.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Basic;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.data.DayOfWeek;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

@Entity
@DiscriminatorValue("DayOfWeek")
public class DayOfWeekRule extends Rule {

    @Basic
    private Byte includedDaysOfWeek;

    public DayOfWeekRule() {
    }

    public DayOfWeekRule(final DayOfWeek... days) {
        setDays(days);
    }

    public DayOfWeekRule(final Collection<DayOfWeek> days) {
        setDays(days);
    }

    @Override
    public boolean evaluate(final RuleContext context) {
        Calendar calendar = DateUtils.getCalendar(context.getTimestamp());
        // The Calendar DAY_OF_WEEK number is converted to the enum by DateUtils.getDayOfWeek
        // before the bit test.
        return isDayIncluded(DateUtils.getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
    }

    public Set<DayOfWeek> getDays() {
        Set<DayOfWeek> set = new TreeSet<>();
        for (DayOfWeek dayOfWeek : DayOfWeek.values())
            if (isDayIncluded(dayOfWeek))
                set.add(dayOfWeek);
        return set;
    }

    public void setDays(final DayOfWeek... days) {
        // A null array is ignored and leaves the mask unchanged.
        if (days != null)
            setDays(Arrays.asList(days));
    }

    public void setDays(final Collection<DayOfWeek> days) {
        // This replaces the mask rather than merging into it. For example, days with ordinals 0
        // and 2 give 1 | 4 = 5.
        byte daysMask = 0;
        for (DayOfWeek dayOfWeek : days)
            daysMask |= getBitMask(dayOfWeek);
        includedDaysOfWeek = daysMask;
    }

    public boolean isDayIncluded(final DayOfWeek day) {
        return (includedDaysOfWeek & getBitMask(day)) != 0;
    }

    private byte getBitMask(final DayOfWeek dayOfWeek) {
        // For ordinal 7, shifting gives 128, which the cast turns into -128. The & test in
        // isDayIncluded still sees only that one bit.
        return (byte) (1 << dayOfWeek.ordinal());
    }

    @Override
    public String getHumanReadableActivityDescription() {
        List<String> localizedSet = new ArrayList<>();
        for (DayOfWeek dayOfWeek : getDays())
            localizedSet.add(dayOfWeek.toSpecialLocalizedString());
        return I18n.i18n("DayOfWeekRule.Prefix", "On") + " " + StringUtils.build(localizedSet, ", ", " " + I18n.i18n("DayOfWeekRule.And", "and") + " ");
    }

    @Override
    public Rule createCopy() {
        DayOfWeekRule rule = new DayOfWeekRule();
        // The raw mask is copied directly, without decoding it into days.
        rule.includedDaysOfWeek = includedDaysOfWeek;
        return rule;
    }

    public Rule getAfterMidnightRule() {
        Set<DayOfWeek> days2 = new HashSet<>();
        for (DayOfWeek dayOfWeek : getDays()) {
            // getNextDay decides how the last day wraps to the first.
            days2.add(dayOfWeek.getNextDay());
        }
        return new DayOfWeekRule(days2);
    }

}
