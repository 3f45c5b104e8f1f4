package si.quasara.blagajna.common.data;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.Localized;

/**
 * An amount in a metric (3 kg, 2 pieces). Immutable: every operation returns a new quantity in the
 * same metric.
 */
@Embeddable
public class Quantity implements Localized, Comparable<Quantity> {

	@Column(scale = 8, precision = 19)
	private BigDecimal amount;

	@ManyToOne
	private Metric metric;

	protected Quantity() {
	}

	public Quantity(BigDecimal amount, Metric metric) {
		this.amount = amount;
		this.metric = metric;
	}

	public Quantity(Quantity quantity) {
		this(quantity.getAmount(), quantity.getMetric());
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public Metric getMetric() {
		return metric;
	}

	public Quantity newAmount(BigDecimal amount) {
		return new Quantity(amount, metric);
	}

	public Quantity add(BigDecimal value) {
		return newAmount(amount.add(value));
	}

	/** No quantity (a product's first order line, with no running total yet) adds nothing. */
	public Quantity add(Quantity quantity) {
		return quantity == null ? newAmount(amount) : add(quantity.getAmount());
	}

	public Quantity subtract(BigDecimal value) {
		return newAmount(amount.subtract(value));
	}

	public Quantity subtract(Quantity quantity) {
		return subtract(quantity.getAmount());
	}

	public Quantity multiply(BigDecimal factor) {
		return newAmount(amount.multiply(factor));
	}

	public Quantity negate() {
		return newAmount(amount.negate());
	}

	public boolean isZero() {
		return amount.signum() == 0;
	}

	public boolean isNegative() {
		return amount.signum() < 0;
	}

	public int compareTo(Quantity o) {
		return amount.compareTo(o.getAmount());
	}

	/** Equal in amount, whatever its scale (3 and 3.00), and in metric. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Quantity)) {
			return false;
		}
		Quantity other = (Quantity) o;
		return amount.compareTo(other.amount) == 0 && (metric == null ? other.metric == null : metric.equals(other.metric));
	}

	@Override
	public int hashCode() {
		return amount.stripTrailingZeros().hashCode();
	}

	public String toLocalizedString() {
		return I18n.i18n(amount) + (metric == null ? "" : " " + metric.toLocalizedString());
	}

	/** The amount as toLocalizedString shows it, without the metric. */
	public String getLocalizedAmountString() {
		return I18n.i18n(amount);
	}

	@Override
	public String toString() {
		return toLocalizedString();
	}
}
