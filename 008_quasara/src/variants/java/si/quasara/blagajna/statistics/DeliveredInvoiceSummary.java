/*
 * Holds one payment on a delivered invoice with the invoice's number, gross total and timestamp,
 * and describes the purchaser only by a name string and address fields. Values are set once by a
 * constructor and read through getters, with no setters. The constructor without a user id
 * delegates to the full one with null, so getUserId returns null for such objects.
 */
package si.quasara.blagajna.statistics;

import java.util.Date;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;

public class DeliveredInvoiceSummary {

	private Money paid;

	private Long paymentMethodId;


	private String paymentMethodName;
	
	/**
	 * Null whenever the object was built through the constructor that takes no user id.
	 */
	private Long userId;

	private DocumentNumber invoiceNumber;

	private Money invoiceGrossTotal;

	private Date invoiceTimestamp;

	/**
	 * Purchaser name and address are kept as separate values instead of one party object, so
	 * either can be null independently.
	 */
	private String purchaserName;

	private GeographicAddressFields purchaserAddress;

	/**
	 * Passes null as userId and forwards every other argument unchanged.
	 */
	public DeliveredInvoiceSummary(Money paid, Long paymentMethodId, String paymentMethodName, DocumentNumber invoiceNumber, Money invoiceGrossTotal, Date invoiceTimestamp, String purchaserName,
			GeographicAddressFields purchaserAddress) {

		this(paid, paymentMethodId, paymentMethodName, null, invoiceNumber, invoiceGrossTotal, invoiceTimestamp, purchaserName, purchaserAddress);

	}

	/**
	 * Assigns every argument directly, with no null checks or copies, so getters return the exact
	 * references given here, including the Date and address objects.
	 */
	public DeliveredInvoiceSummary(Money paid, Long paymentMethodId, String paymentMethodName, Long userId, DocumentNumber invoiceNumber, Money invoiceGrossTotal, Date invoiceTimestamp, String purchaserName,
			GeographicAddressFields purchaserAddress) {

		super();
		this.paid = paid;
		this.paymentMethodId = paymentMethodId;
		this.paymentMethodName = paymentMethodName;
		this.userId = userId;

		this.invoiceNumber = invoiceNumber;
		this.invoiceGrossTotal = invoiceGrossTotal;
		this.invoiceTimestamp = invoiceTimestamp;
		this.purchaserName = purchaserName;
		this.purchaserAddress = purchaserAddress;
	}

	public Money getPaid() {

		return paid;
	}

	public Long getPaymentMethodId() {

		return paymentMethodId;
	}

	public String getPaymentMethodName() {

		return paymentMethodName;
	}

	public Long getUserId() {

		return userId;
	}

	public DocumentNumber getInvoiceNumber() {

		return invoiceNumber;
	}

	public Money getInvoiceGrossTotal() {

		return invoiceGrossTotal;
	}

	public Date getInvoiceTimestamp() {

		return invoiceTimestamp;
	}

	public String getPurchaserName() {

		return purchaserName;
	}

	public GeographicAddressFields getPurchaserAddress() {

		return purchaserAddress;
	}



}
