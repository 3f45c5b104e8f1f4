/*
 * Holds one payment method's row with an amount that grows across calls, and can turn that amount
 * into Money when a currency was given.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;

class PaymentRow extends AbstractPaymentRow{
	private Long paymentMethodId;
	private BigDecimal paymentTypeAmount;
	private Currency currency;

	public PaymentRow(Long methodID, String methodName, BigDecimal amount){
		// Rows built without a currency return null from getMoneyAmount.
		this(methodID, methodName, amount, null);
	}

	public PaymentRow(Long methodID, String methodName, BigDecimal amount, Currency currency){
		super(methodName);
		paymentMethodId=methodID;
		paymentTypeAmount=amount;
		this.currency=currency;
	}

	public Long getPaymentMethodId() {
		return paymentMethodId;
	}
	
	public BigDecimal getPaymentTypeAmount() {
		return paymentTypeAmount;
	}
	
	public void setPaymentTypeAmount(BigDecimal paymentTypeAmount) {
		// This adds to the stored amount rather than replacing it; the first call on a null amount
		// just stores the value.
		this.paymentTypeAmount = this.paymentTypeAmount == null ? paymentTypeAmount : this.paymentTypeAmount.add(paymentTypeAmount);
	}
	
	public Money getMoneyAmount(){
		// Without a currency there is no Money result, even when an amount is present.
		if(currency != null)
			return new Money(paymentTypeAmount, currency);
		return null;
	}
}
