/*
 * Holds the details of one payment change on an order: the order id, the paid amount and its
 * currency code taken out of a Money value, the payment method's name, code and type, and the
 * vendor VAT number and workstation identifier. Every field is final and set once in the
 * constructor, and the getters only read them back.
 */
package si.quasara.blagajna.order.data;

import java.io.Serializable;
import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.sale.data.PaymentMethodType;

public class PaymentModificationData implements Serializable {
	private final Long orderId;
	private final String vendorVatNumber;
	private final String workstationQuasaraUuid;
	private final BigDecimal amountPaid;
	private final String currencyCode;
	private final String paymentMethodName;
	private final String paymentMethodCode;
	private final PaymentMethodType paymentMethodType;

	public PaymentModificationData(Long orderId, Money moneyPaid, String paymentMethodName, String paymentMethodCode,
								   PaymentMethodType paymentMethodType, String vendorVatNumber, String workstationQuasaraUuid) {
		this.orderId = orderId;
		// Money is split into a BigDecimal amount and a currency code string, so no Money
		// reference is kept; moneyPaid and its currency must be non-null, or the constructor
		// throws NullPointerException.
		this.amountPaid = moneyPaid.getAmount();
		this.currencyCode = moneyPaid.getCurrency().getCode();
		this.paymentMethodName = paymentMethodName;
		this.paymentMethodCode = paymentMethodCode;
		this.paymentMethodType = paymentMethodType;
		this.vendorVatNumber = vendorVatNumber;
		this.workstationQuasaraUuid = workstationQuasaraUuid;
	}

	public Long getOrderId() {
		return orderId;
	}

	public BigDecimal getAmountPaid() {
		return amountPaid;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public String getPaymentMethodName() {
		return paymentMethodName;
	}

	public String getPaymentMethodCode() {
		return paymentMethodCode;
	}

	public PaymentMethodType getPaymentMethodType() {
		return paymentMethodType;
	}

	public String getVendorVatNumber() {
		return vendorVatNumber;
	}

	public String getWorkstationQuasaraUuid() {
		return workstationQuasaraUuid;
	}
}
