/*
 * Holds one row of the sales journal table, built either as a document row (document number, sales
 * agent, document type and optionally a payment breakdown) or as an order-line row (product, unit
 * price, quantity and tax amounts wrapped as Money). getType picks the label from the document
 * type when one is set, otherwise from the sales order type. Rows order by timestamp, then order
 * number, then document number, and a row without a document number comes after one that has it.
 * PaymentSummaries keeps one amount per payment method and can build a sign-flipped copy.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.PaymentMethod;

/**
 * This represents a row in sales journal table.
 * @see SalesJournalForm
 */
public class SalesJournalRow implements Comparable<SalesJournalRow> {
	private SalesOrderType salesOrderType;
	private Date timestamp;
	private DocumentNumber orderNumber;
	private String productTypeName;
	private Money grossPricePerUnit;
	private Quantity quantity;
	private Money grossValue; // quantity multiplied by gross cost per unit
	private BigDecimal taxPercentage;
	private DocumentNumber documentNumber;
	private Money netValue; // value without tax
	private Money taxValue; // value of tax
	private PartySummary salesAgent;
	private PaymentSummaries payments;
	private DocumentType documentType;

	/**
	 * Document-row constructor: salesOrderType stays null, so documentType must be set for getType
	 * to work, and payments stays null, so payment columns read nothing for this row.
	 */
	public SalesJournalRow(Date timestamp, DocumentNumber orderNumber,
						   DocumentNumber documentNumber, PartySummary salesAgent,
						   DocumentType documentType)
	{
		this.timestamp = timestamp;
		this.orderNumber = orderNumber;
		this.documentNumber = documentNumber;
		this.salesAgent = salesAgent;
		this.documentType = documentType;
	}

	public SalesJournalRow(Date timestamp, DocumentNumber orderNumber,
						   DocumentNumber documentNumber, PartySummary salesAgent,
						   PaymentSummaries payments, DocumentType documentType)
	{
		this(timestamp, orderNumber, documentNumber, salesAgent, documentType);
		this.payments = payments;
	}

	/**
	 * Order-line constructor: documentType, documentNumber, salesAgent and payments stay null, and
	 * each BigDecimal amount is wrapped in a new Money.
	 */
	public SalesJournalRow(SalesOrderType salesOrderType, Date timestamp, DocumentNumber orderNumber,
			String productTypeName, BigDecimal grossPricePerUnit, Quantity quantity, BigDecimal grossValue,
			BigDecimal taxPercentage, BigDecimal netValue, BigDecimal taxValue) {
		this.salesOrderType = salesOrderType;
		this.timestamp = timestamp;
		this.orderNumber = orderNumber;
		this.productTypeName = productTypeName;
		this.grossPricePerUnit = new Money(grossPricePerUnit);
		this.quantity = quantity;
		this.grossValue = new Money(grossValue);
		this.taxPercentage = taxPercentage;
		this.netValue = new Money(netValue);
		this.taxValue = new Money(taxValue);
	}

	public String getType()
	{
		// With documentType null the label comes from salesOrderType, so at least one of the two
		// must be non-null or this throws NullPointerException.
		return documentType == null ? salesOrderType.toLocalizedString() : documentType.toLocalizedString();
	}

	public Date getTimestamp() {
		return timestamp;
	}
	public DocumentNumber getOrderNumber() {
		return orderNumber;
	}
	public String getProductTypeName() {
		return productTypeName;
	}
	public Money getGrossPricePerUnit() {
		return grossPricePerUnit;
	}
	public Quantity getQuantity() {
		return quantity;
	}
	public Money getGrossValue() {
		return grossValue;
	}
	public BigDecimal getTaxPercentage() {
		return taxPercentage;
	}
	public DocumentNumber getDocumentNumber() {
		return documentNumber;
	}
	public Money getNetValue() {
		return netValue;
	}
	public Money getTaxValue() {
		return taxValue;
	}
	public PartySummary getSalesAgent() {
		return salesAgent;
	}

	public PaymentSummaries getPayments()
	{
		return payments;
	}

	@Override
	public int compareTo(SalesJournalRow o) {
		// Timestamps and order numbers are compared directly, so both rows need non-null values in
		// those fields.
		int dateCompareResult = this.getTimestamp().compareTo(o.getTimestamp());
		if (dateCompareResult == 0){
			int orderNumberCompareResult = this.getOrderNumber().compareTo(o.getOrderNumber());
			if (orderNumberCompareResult == 0){
				// Example: equal timestamps and order numbers, this row with no document number
				// and the other with one, returns 1, so this row sorts after the other.
				if (this.getDocumentNumber() == null && o.getDocumentNumber() == null){
					return 0;
				} else if (this.getDocumentNumber() == null){
					return 1;
				} else if (o.getDocumentNumber() == null){
					return -1;
				} else {
					return this.getDocumentNumber().compareTo(o.getDocumentNumber());
				}
			} else {
				return orderNumberCompareResult;
			}
		} else {
			return dateCompareResult;
		}
	}

	/**
	 * Payment amounts for one row or invoice, keyed by payment method; the key lookup uses the
	 * PaymentMethod's equals and hashCode.
	 */
	public static class PaymentSummaries
	{
		private Map<PaymentMethod, Money> payments = new HashMap<PaymentMethod, Money>();

		/**
		 * @param paymentMethod payment method
		 * @param moneyPaidInOrderCurrency total amount that was paid using this payment method, in order currency
		 */
		public void addPayment(PaymentMethod paymentMethod, Money moneyPaidInOrderCurrency)
		{
			// A second call for the same method replaces the first amount instead of adding to it,
			// e.g. adding 10 and then 5 for the same method leaves 5.
			payments.put(paymentMethod, moneyPaidInOrderCurrency);
		}

		public Money getPaymentAmount(PaymentMethod paymentMethod)
		{
			// Returns null for a method that has no payment, which the journal table shows as an
			// empty cell.
			return payments.get(paymentMethod);
		}

		/**
		 * Builds a new instance whose amounts are the Money.negate() results of this one's; this
		 * instance's map is left unchanged.
		 */
		public PaymentSummaries negate()
		{
			PaymentSummaries negatedSummaries = new PaymentSummaries();
			for (Map.Entry<PaymentMethod, Money> entry : payments.entrySet()) {
				negatedSummaries.addPayment(entry.getKey(), entry.getValue().negate());
			}

			return negatedSummaries;
		}

	}

}
