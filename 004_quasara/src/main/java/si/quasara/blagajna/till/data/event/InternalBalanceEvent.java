/*
 * Till event recording a surplus or shortfall for one payment method, found when balancing the
 * till. The timestamp, user and organization unit come from the TillEvent constructor, and
 * getLocalizedDescription turns the sign of the difference into an extra or missing message. It is
 * marked Deletable and forwards save to the superclass.
 */
package si.quasara.blagajna.till.data.event;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.data.Deletable;

@Entity
public class InternalBalanceEvent extends TillEvent implements Deletable {

	/**
	 * The amount and currency_code column names match UserAssignmentEvent's, so both subclasses
	 * share these columns in TillEvent's single table, both declared not null.
	 */
	@Embedded
	@AttributeOverrides({
			@AttributeOverride(name = "amount", column = @Column(name = "amount", scale = 8, precision = 19, nullable = false)),
			@AttributeOverride(name = "currency", column = @Column(name = "currency_code", length = 3, nullable = false)) })
	private Money balanceDifference;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private PaymentMethod paymentMethod;

	protected InternalBalanceEvent() {
	}

	public InternalBalanceEvent(Date timestamp, Money balanceDifference, PaymentMethod paymentMethod) {
		super(timestamp);
		this.balanceDifference = balanceDifference;
		this.paymentMethod = paymentMethod;
	}

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public Money getBalanceDifference() {
		return balanceDifference;
	}

	public void setBalanceDifference(Money balanceDifference) {
		this.balanceDifference = balanceDifference;
	}

	@Override
	public String getLocalizedDescription() {
		// Whenever isPositive is false the Missing message is used; both texts fill {0} with the
		// payment method name and {1} with the localized amount.
		return getBalanceDifference().isPositive()
				? I18n.i18n("InternalBalanceEvent.PositiveDescription", "Extra {0}: {1}", paymentMethod.getName(),
						getBalanceDifference().toLocalizedString())
				: I18n.i18n("InternalBalanceEvent.NegativeDescription", "Missing {0}: {1}", paymentMethod.getName(),
						getBalanceDifference().toLocalizedString());
	}

	@Override
	public void save(Session session) {
		super.save(session);
	}
}
