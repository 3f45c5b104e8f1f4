/*
 * Persistent rule set tied to one product type that limits when and how much a membership may be
 * used. The limits are a fixed or purchase-relative date range, a daily time window, allowed
 * weekdays, visit counts and usage durations in seconds. evaluate hands the checking to a new
 * MembershipRuleSetEvaluator and turns its two exception types into an EvaluationStatus; isValid
 * and isConsumed each run their own evaluation. Each limit has its own predicate, and every
 * predicate returns false when its limit is unset, so a null field means no restriction.
 */
package si.quasara.blagajna.card.data;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.CollectionOfElements;
import org.joda.time.Duration;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.card.MembershipConsumedException;
import si.quasara.blagajna.card.MembershipInvalidException;
import si.quasara.blagajna.card.MembershipRuleContext;
import si.quasara.blagajna.card.MembershipRuleSetEvaluator;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DayOfWeek;
import si.quasara.common.data.LocalTimeInterval;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;
import si.quasara.common.util.DateUtils;

@Entity
@I18nName("Membership product rule set")
@I18nNamePlural("Membership product rule sets")
public class MembershipProductRuleSet extends si.quasara.common.data.Entity {

    /**
     * Result of evaluate: VALID when the evaluator finishes, NOT_VALID or CONSUMED when it throws
     * the matching exception.
     */
    public enum EvaluationStatus { VALID, NOT_VALID, CONSUMED };

    @Id
    @GeneratedValue(generator="mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * The unique, non-null join column allows at most one rule set per product type, and the
     * cascade saves or refreshes that product type together with the rule set.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @Cascade({CascadeType.PERSIST,
            CascadeType.SAVE_UPDATE,
            CascadeType.REFRESH,
            CascadeType.EVICT})
    @JoinColumn(unique = true, nullable = false)
    private ProductType productType;

    /**
     * When set, this fixed interval overrides daysAfterPurchase and monthsAfterPurchase in
     * getValidityDateInterval.
     */
    @Embedded
    private DateInterval dateInterval;

    @Basic
    private Integer monthsAfterPurchase;

    /**
     * If both relative limits are set, getLastValidDate uses only this one and ignores
     * monthsAfterPurchase.
     */
    @Basic
    private Integer daysAfterPurchase;

    @Embedded
    @AttributeOverrides({
        // Maps the embedded start and end times to explicit column names.
        @AttributeOverride(name = "startTime", column = @Column(name = "start_time")),
        @AttributeOverride(name = "endTime", column = @Column(name = "end_time")) })
    private LocalTimeInterval timeInterval;

    /**
     * Stored as enum names; an empty set means every weekday is allowed.
     */
    @CollectionOfElements
    @Enumerated(EnumType.STRING)
    private Set<DayOfWeek> allowedDaysOfWeek = new HashSet<DayOfWeek>();

    @Basic
    private Integer maxDailyCount;

    @Basic
    private Integer maxTotalCount;

    /**
     * Both duration limits are stored as seconds; getMaxDurationPerVisit and
     * getMaxTotalUsageDuration turn them into Duration objects.
     */
    @Basic
    private Long maxDurationSecondsPerVisit;

    @Basic
    private Long maxTotalDurationSeconds;

    public MembershipProductRuleSet() {
    }

    public MembershipProductRuleSet(ProductType productType) {
        this.productType = productType;
    }

    public ProductType getProductType() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public Integer getMonthsAfterPurchase() {
        return monthsAfterPurchase;
    }

    public void setMonthsAfterPurchase(Integer monthsAfterPurchase) {
        this.monthsAfterPurchase = monthsAfterPurchase;
    }

    public Integer getDaysAfterPurchase() {
        return daysAfterPurchase;
    }

    public void setDaysAfterPurchase(Integer daysAfterPurchase) {
        this.daysAfterPurchase = daysAfterPurchase;
    }

    /**
     * True if any date source is set, even one that getValidityDateInterval would not reach
     * because a fixed interval takes precedence.
     */
    public boolean isLimitedToCertainDates() {
        return getDateInterval() != null || monthsAfterPurchase != null ||
                daysAfterPurchase != null;
    }

    /**
     * A new evaluator is built on each call; exceptions other than the two caught ones propagate
     * to the caller.
     */
    public EvaluationStatus evaluate(MembershipRuleContext ruleContext) {
        try {
            MembershipRuleSetEvaluator ruleSetEvaluator = new MembershipRuleSetEvaluator(this, ruleContext);
            ruleSetEvaluator.evaluate();
            return EvaluationStatus.VALID;
        } catch (MembershipInvalidException e) {
            return EvaluationStatus.NOT_VALID;
        } catch (MembershipConsumedException e) {
            return EvaluationStatus.CONSUMED;
        }
    }

    public Duration getMaxDurationPerVisit() {
        return convertToDuration(maxDurationSecondsPerVisit);
    }

    public Duration getMaxTotalUsageDuration() {
        return convertToDuration(maxTotalDurationSeconds);
    }

    private Duration convertToDuration(Long seconds) {
        // Converts seconds to milliseconds in long arithmetic, so 3600 seconds becomes a Duration
        // of 3,600,000 ms (one hour); null stays null.
        return seconds == null ? null : new Duration(1000 * seconds);
    }

    public LocalTimeInterval getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(LocalTimeInterval timeInterval) {
        this.timeInterval = timeInterval;
    }

    public Set<DayOfWeek> getAllowedDaysOfWeek() {
        return allowedDaysOfWeek;
    }

    public Integer getMaxDailyCount() {
        return maxDailyCount;
    }

    public void setMaxDailyCount(Integer maxDailyCount) {
        this.maxDailyCount = maxDailyCount;
    }

    public Integer getMaxTotalCount() {
        return maxTotalCount;
    }

    public void setMaxTotalCount(Integer maxTotalCount) {
        this.maxTotalCount = maxTotalCount;
    }

    public Long getMaxDurationSecondsPerVisit() {
        return maxDurationSecondsPerVisit;
    }

    public void setMaxDurationSecondsPerVisit(Long maxDurationSecondsPerVisit) {
        this.maxDurationSecondsPerVisit = maxDurationSecondsPerVisit;
    }

    public Long getMaxTotalDurationSeconds() {
        return maxTotalDurationSeconds;
    }

    public void setMaxTotalDurationSeconds(Long maxTotalDurationSeconds) {
        this.maxTotalDurationSeconds = maxTotalDurationSeconds;
    }

    public boolean isLimitedToTimeOfDay() {
        return timeInterval != null;
    }

    public boolean isLimitedToDayOfWeek() {
        return !allowedDaysOfWeek.isEmpty();
    }

    public void setDateInterval(DateInterval dateInterval) {
        this.dateInterval = dateInterval;
    }

    public DateInterval getDateInterval() {
        return dateInterval;
    }

    /** Returns the actual date interval for this rule. If the rule itself does not specify
     * a date interval, it will be generated using the purchase timestamp and the other rule properties.
     */
    public DateInterval getValidityDateInterval(Date purchaseTimestamp) {
        if (dateInterval != null) {
            return dateInterval;
        }
        // With daysAfterPurchase 30 and a purchase made during some day D, the interval runs from
        // the truncated D to D plus 30 days.
        Date purchaseDate = DateUtils.truncToDate(purchaseTimestamp);
        Date lastValidDate = getLastValidDate(purchaseDate);
        // With no date limit at all the result is null, which isInvalidDate and
        // isAfterLastValidDate treat as unlimited.
        if (lastValidDate == null) {
            return null;
        }
        return new DateInterval(purchaseDate, lastValidDate);
    }

    private Date getLastValidDate(Date purchaseDate) {
        if (daysAfterPurchase != null) {
            return DateUtils.addDays(purchaseDate, daysAfterPurchase);
        }
        if (monthsAfterPurchase != null) {
            return DateUtils.addMonths(purchaseDate, monthsAfterPurchase);
        }
        return null;
    }

    public boolean isMaxTotalDurationReached(long seconds) {
        // The limit counts as reached at equality: with a limit of 3600, a usage of 3600 seconds
        // returns true.
        return maxTotalDurationSeconds != null && seconds >= maxTotalDurationSeconds;
    }

    public boolean isMaxDurationPerVisitReached(long seconds) {
        return maxDurationSecondsPerVisit != null && seconds >= maxDurationSecondsPerVisit;
    }

    public boolean isMaxTotalCountReached(int visitsWithConsumption) {
        return maxTotalCount != null && visitsWithConsumption >= maxTotalCount;
    }

    public boolean isAfterLastValidDate(Date date, Date purchaseTimestamp) {
        DateInterval validityDateInterval = getValidityDateInterval(purchaseTimestamp);
        // Being outside the interval alone does not prove the date is past its end, so the start
        // is also checked to be before the date. A date before the start returns false here,
        // though isInvalidDate would still flag it.
        return validityDateInterval != null && !validityDateInterval.contains(date)
                && validityDateInterval.getFromDate().before(date);
    }

    public boolean isMaxDailyCountReached(int numberOfUsagesToday) {
        return maxDailyCount != null && numberOfUsagesToday >= maxDailyCount;
    }

    public boolean isInvalidDayOfWeek(DayOfWeek dayOfWeek) {
        // An empty set restricts nothing, so any day passes.
        return !allowedDaysOfWeek.isEmpty() && !allowedDaysOfWeek.contains(dayOfWeek);
    }

    public boolean isInvalidDate(Date timestamp, Date purchaseTimestamp) {
        DateInterval dateInterval = getValidityDateInterval(purchaseTimestamp);
        // Uses the same resolved interval as isAfterLastValidDate but flags dates on either side
        // of it.
        return dateInterval != null && !dateInterval.contains(timestamp);
    }

    public boolean isInvalidTimeOfDay(Date timestamp) {
        if (timeInterval == null) {
            return false;
        }
        // Only the time of day is compared; the date part of the timestamp plays no role.
        TimeOfDay localTime = DateUtils.dateToTimeOfDay(timestamp);
        if (timeInterval.contains(localTime)) {
            return false;
        }
        return true;
    }

    public boolean wouldExceedMaxTotalDuration(long totalUsageDurationSeconds, Long requestedTimeInSeconds) {
        // Exceeding is strict: 3000 seconds used plus 600 requested equals a 3600 limit, so this
        // returns false. requestedTimeInSeconds is unboxed only when the limit is set, and then it
        // must not be null.
        return maxTotalDurationSeconds != null &&
                totalUsageDurationSeconds + requestedTimeInSeconds > maxTotalDurationSeconds;
    }

    /**
     * Same strict comparison as wouldExceedMaxTotalDuration, but against the per-visit limit, with
     * the same non-null requirement on the requested time.
     */
    public boolean wouldExceedMaxDurationPerVisit(long totalUsageDurationSeconds, Long requestedTimeInSeconds) {
        return maxDurationSecondsPerVisit != null &&
                totalUsageDurationSeconds + requestedTimeInSeconds > maxDurationSecondsPerVisit;
    }

    /**
     * Each call runs a full evaluation, so calling both isValid and isConsumed evaluates the rules
     * twice.
     */
    public boolean isValid(MembershipRuleContext ruleContext) {
        return evaluate(ruleContext).equals(EvaluationStatus.VALID);
    }

    public boolean isConsumed(MembershipRuleContext ruleContext) {
        return evaluate(ruleContext).equals(EvaluationStatus.CONSUMED);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
