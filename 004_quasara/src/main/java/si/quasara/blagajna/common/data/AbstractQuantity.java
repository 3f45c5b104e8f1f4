/*
 * Base for value objects that pair a BigDecimal amount with a Metric and are embedded or mapped
 * into persistent entities. Arithmetic methods never change the receiver: add and subtract first
 * check that the metrics match, and every arithmetic method except the ratio divide asks the
 * subclass, through createNewInstance, to build a fresh object of its own type. Ordering, equality
 * and hashing all treat amounts by numeric value rather than by scale, so 1.0 and 1.00 of the same
 * metric count as equal. Subclasses supply the localized text that toString returns.
 */
package si.quasara.blagajna.common.data;

import java.math.BigDecimal;
import java.math.MathContext;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import org.hibernate.proxy.HibernateProxyHelper;

import si.quasara.common.i18n.Localized;

@Embeddable
@MappedSuperclass
public abstract class AbstractQuantity implements Comparable, Localized {
    /**
     * Used as the column scale, so 8 decimal places are stored; with precision 19 that leaves 11
     * digits before the point.
     */
    public static final int MAX_DIGITS = 8;
    @Column(scale = MAX_DIGITS, precision=19)
    private BigDecimal amount;
    @ManyToOne
    private Metric metric;

    public AbstractQuantity(){
    }

    public AbstractQuantity(BigDecimal amount, Metric metric){
        setAmount(amount);
        setMetric(metric);
    }

    /**
     * Factory that every quantity-returning arithmetic method uses, so the result keeps the
     * concrete subclass type.
     */
    protected abstract AbstractQuantity createNewInstance(BigDecimal amount, Metric metric);

    public BigDecimal getAmount() {
        return amount;
    }
    protected void setAmount(BigDecimal amount) {
        if (amount == null)
            throw new NullPointerException("Amount cannot be null");
        this.amount = amount;
    }
    public Metric getMetric() {
        return metric;
    }

    protected void setMetric(Metric metric) {
        if (metric == null)
            throw new NullPointerException("Metric cannot be null");
        this.metric = metric;
    }

    /**
     * A null augend returns this unchanged, and a different metric throws. Example: 2.5 and 1.25
     * in the same metric give a new instance holding 3.75.
     */
    protected AbstractQuantity add(AbstractQuantity augend) {
        if (augend == null)
            return this;
        if (!getMetric().equals(augend.getMetric()))  {
            throw new IllegalArgumentException("Cannot add quantity " + augend.toLocalizedString() +
                    " to " + toLocalizedString() + " because the metrics don't match");
        }
        return createNewInstance(amount.add(augend.getAmount()), metric);
    }

    protected AbstractQuantity subtract(AbstractQuantity subtrahend) {
        if (subtrahend == null)
            return this;
        if (!getMetric().equals(subtrahend.getMetric()))
            throw new IllegalArgumentException("Quantities are not in the same metrics, subtract is not possible");

        return createNewInstance(amount.subtract(subtrahend.getAmount()), metric);
    }

    protected AbstractQuantity multiply(BigDecimal multiplicand) {
        return createNewInstance(amount.multiply(multiplicand), metric);
    }

    protected AbstractQuantity divide(BigDecimal divisor) {
        // The result is rounded to 12 significant digits, e.g. 10 / 3 gives 3.33333333333; a zero
        // divisor throws ArithmeticException.
        return createNewInstance(amount.divide(divisor, new MathContext(12)), metric);
    }

    /**
     * Returns the ratio of two amounts as a plain number rounded to 10 significant digits; metrics
     * are not compared here.
     */
    protected BigDecimal divide(AbstractQuantity divisor) {
        return amount.divide(divisor.getAmount(), new MathContext(10));
    }

    protected AbstractQuantity abs() {
        return createNewInstance(amount.abs(), metric);
    }

    protected AbstractQuantity negate() {
        return createNewInstance(amount.negate(), metric);
    }

    protected boolean equalTo(AbstractQuantity quantity) {
        return compareTo(quantity) == 0;
    }

    protected boolean greaterThan(AbstractQuantity quantity) {
        return compareTo(quantity) > 0;
    }

    protected boolean lessThan(AbstractQuantity quantity) {
        return compareTo(quantity) < 0;
    }

    public String toString() {
        return toLocalizedString();
    }

    /**
     * Use this method instead of toString() in places where there is no locale information.
     * @return original string description from superclass
     */
    public String toOriginalString() {
        return super.toString();
    }

    public abstract String toLocalizedString();

    /**
     * Quantities with different metrics are ordered by metric name, otherwise by amount.
     */
    public int compareTo(Object o) {
        // Only the exact same runtime class is accepted, so comparing two different subclasses
        // throws rather than returning an order.
        if (!this.getClass().equals(o.getClass()))
            throw new IllegalArgumentException("Argument must be of type Quantity, but was " + o.getClass());
        AbstractQuantity quantity = (AbstractQuantity) o;
        if (!getMetric().equals(quantity.getMetric()))
            return getMetric().getName().compareTo(quantity.getMetric().getName());
        return getAmount().compareTo(quantity.getAmount());
    }

    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        // Hibernate proxies are resolved to their entity class without being loaded, so a proxy
        // and a loaded instance of the same class can be equal.
        Class myClass = HibernateProxyHelper.getClassWithoutInitializingProxy(this);
        Class otherClass = HibernateProxyHelper.getClassWithoutInitializingProxy(o);

        if (!myClass.equals(otherClass)) return false;

        AbstractQuantity quantity = (AbstractQuantity) o;

        if (!metric.equals(quantity.metric)) return false;

        // Amounts are compared numerically through compareTo, so scale is ignored.
        return equalTo(quantity);
    }

    public int hashCode() {
        // stripTrailingZeros makes 1.0 and 1.00 hash alike, matching equals, which ignores scale.
        int result = amount.stripTrailingZeros().hashCode();
        result = 29 * result + metric.hashCode();
        return result;
    }

    public boolean isNegative() {
        return getAmount().compareTo(BigDecimal.ZERO) < 0;
    }

    public boolean isZero() {
        return getAmount().compareTo(BigDecimal.ZERO) == 0;
    }
}
