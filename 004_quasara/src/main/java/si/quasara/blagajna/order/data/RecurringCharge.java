/*
 * Holds a template of order lines and a partial-date time rule, and copies those lines into a
 * target sales order once per elapsed period. runAsNecessarySinceLastRun picks the next due time:
 * either the creation time adjusted by the rule, or the last run plus one step of the rule's
 * calendar field. It then calls run for each due time before now. Each run prices the copies at
 * that time and records it as the last run, so later calls continue from there.
 */
package si.quasara.blagajna.order.data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Session;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.common.data.PartialDate;
import si.quasara.common.i18n.DateFormatKey;

@Entity
public class RecurringCharge extends si.quasara.common.data.Entity {
    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    /**
     * Set when the object is constructed; getFirstRunTimestamp builds the first run time from it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdTimestamp = new Date();

    /**
     * Null until the first run, which tells runAsNecessarySinceLastRun to start from the first run
     * timestamp.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastRunTimestamp;

    /**
     * Template lines owned by this charge; run copies them and leaves them unchanged.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @IndexColumn(name = "lineNumber", columnDefinition = "smallint")
    @JoinColumn(name = "recurring_charge_id")
    private List<OrderLine> orderLines = new ArrayList<OrderLine>();

    /**
     * Inverse side; the sales order holds the recurringCharge link.
     */
    @OneToOne(fetch = FetchType.LAZY, mappedBy = "recurringCharge")
    private SalesOrder targetOrder;

    @Type(type = "si.quasara.common.data.PartialDateUserType")
    private PartialDate timeRule;

    public RecurringCharge() {}

    public RecurringCharge(PartialDate timeRule) {
        this.timeRule = timeRule;
    }

    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

    public PartialDate getTimeRule() {
        return timeRule;
    }

    public void setTimeRule(PartialDate timeRule) {
        // The setter rejects a rule without seconds set with IllegalArgumentException.
        if(!(timeRule.isSet(Calendar.SECOND))) {
            throw new IllegalArgumentException("seconds should be set!");
        }
        this.timeRule = timeRule;
    }

    public List<OrderLine> getOrderLines() {
        return orderLines;
    }

    public SalesOrder getTargetOrder() {
        return targetOrder;
    }

    public void setTargetOrder(SalesOrder targetOrder) {
        this.targetOrder = targetOrder;
    }

    public Date getLastRunTimestamp() {
        return lastRunTimestamp;
    }

    public void setLastRunTimestamp(Date lastRunTimestamp) {
        this.lastRunTimestamp = lastRunTimestamp;
    }

    public void runAsNecessarySinceLastRun(Session session) {
        final Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(new Date());
        final Calendar cal = Calendar.getInstance();
        // The first run time is used as is and may already be past. Otherwise the next due time is
        // one step of the rule's field after the last run.
        if(getLastRunTimestamp() == null) {
            cal.setTime(getFirstRunTimestamp(nowCalendar));
        } else {
            cal.setTime(getLastRunTimestamp());
            cal.add(getTimeRule().getCaledarFieldToAdd(), 1);
        }
        // Catches up on every missed period. If the field to add were Calendar.MONTH and the last
        // run were three months ago, run would be called twice, for one and two months after it.
        // The third step lands a few moments after the start time taken in nowCalendar and so is
        // not yet before it.
        while(cal.before(nowCalendar)) {
            final Date timestamp = cal.getTime();
            run(session, timestamp);
            cal.add(getTimeRule().getCaledarFieldToAdd(), 1);
        }
    }

    /**
     * Applies the fields set in the time rule to the created timestamp.
     * @return first run timestamp
     */
    public Date getFirstRunTimestamp(final Calendar nowCalendar) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(getCreatedTimestamp());

        // get timeRule
        final PartialDate timeRule = getTimeRule();

        // Fields are applied from milliseconds up to months. Unset fields keep the creation time's
        // values, so the result may lie before the creation time.
        final int[] fields = new int[] {
            Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE,
            Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.MONTH
        };
        for(int field : fields) {
            if(timeRule.isSet(field)) {
                cal.set(field, timeRule.get(field));
            }
        }

        return cal.getTime();
    }

    public void run(Session session, final Date timestamp) {
        // target order
        final SalesOrder order = getTargetOrder();
        // Only charges with a target sales order can run; otherwise a RuntimeException is thrown.
        if(order == null) {
            throw new RuntimeException("Not implemented yet.");
        }

        // A customer is passed to pricing only when the order has a purchaser whose party has a
        // customer; otherwise pricing gets null.
        final Customer customer = (order.getPurchaser() != null) && (order.getPurchaser().getParty().getCustomer() != null) ?
                order.getPurchaser().getParty().getCustomer() :
                null;
        final RuleContext ruleContext = new RuleContext(timestamp, null, null, customer, order.getServicePoints());
        // create and add this as order-line

        order.setAmendReason("Add recurring charges");
        for(OrderLine orderLine : getOrderLines()) {
            final OrderLine newOrderLine = OrderLine.createFrom(orderLine);
            newOrderLine.setCreatedTimestamp(timestamp);
            // The price is the product's active gross price at the run timestamp, not the
            // template's price.
            newOrderLine.setGrossUnitPrice(newOrderLine.getCatalogProduct().getActivePrice(ruleContext).getGrossPrice());
            // The run's month and day are appended to the product name so that copies from
            // different periods can be told apart.
            newOrderLine.setProductName(orderLine.getProductName() + " (" + I18n.i18n(timestamp, DateFormatKey.MONTH_DAY_SHORT) + ")");
            order.getOrderLines().add(newOrderLine);
        }

        // Recorded after all copies are added, so the next catch-up step starts one period after
        // this run.
        setLastRunTimestamp(timestamp);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
