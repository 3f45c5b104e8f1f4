/*
 * Matches when the context timestamp falls inside an absolute date-time interval, stored as an
 * embedded DateTimeInterval. Both ends come straight from the constructor or setter. In the
 * description, a null end is printed as empty text.
 */
package si.quasara.blagajna.rule.data;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;

@Entity
@DiscriminatorValue("NowBetweenDates")
public class DateIntervalRule extends Rule {

    @Embedded
    private DateTimeInterval dateInterval;

    public DateIntervalRule() {
        // Starts with an interval of two null dates, so dateInterval itself is not null when
        // evaluate or the description runs on a freshly built rule.
        setDateInterval(null, null);
    }

    public DateIntervalRule(final Date fromDate, final Date toDate) {
        setDateInterval(fromDate, toDate);
    }

    @Override
    public boolean evaluate(final RuleContext context) {
        // The bound checks, including how a null end is treated, are left to
        // DateTimeInterval.contains.
        return dateInterval.contains(context.getTimestamp());
    }

    public void setDateInterval(final Date fromDate, final Date toDate) {
        setDateInterval(new DateTimeInterval(fromDate, toDate));
    }

    public void setDateInterval(final DateTimeInterval dateInterval) {
        this.dateInterval = dateInterval;
    }

    public DateTimeInterval getDateInterval() {
        return dateInterval;
    }

    @Override
    public String getHumanReadableActivityDescription() {
        SimpleDateFormat dateFormat = I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD);
        // With no from date, the text reads "Between" followed by two spaces, then "and" and the
        // formatted to date. The suffix defaults to empty, so a translation can append trailing
        // words.
        return I18n.i18n("DateIntervalRule.Prefix", "Between")
            + " " + (dateInterval.getFromDate() == null ? "" : dateFormat.format(dateInterval.getFromDate()))
            + " " + I18n.i18n("DateIntervalRule.And", "and")
            + " " + (dateInterval.getToDate() == null ? "" : dateFormat.format(dateInterval.getToDate()))
            + I18n.i18n("DateIntervalRule.Suffix", "");
    }

    @Override
    public Rule createCopy() {
        // Builds a new interval from the same two Date values instead of sharing the embedded
        // instance.
        return new DateIntervalRule(dateInterval.getFromDate(), dateInterval.getToDate());
    }

}
