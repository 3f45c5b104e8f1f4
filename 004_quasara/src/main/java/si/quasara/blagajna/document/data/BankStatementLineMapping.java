/*
 * Links one bank statement line to one document (a received invoice, an invoice or a quotation),
 * with the amount assigned to it and an optional payment. Most methods branch on which of the
 * three document fields is set, then walk from that document to its order, invoice, reference,
 * expected amount or party. An extra SQL check makes the database reject rows where all three
 * document columns are null. mappedByReference is kept in memory only.
 */
package si.quasara.blagajna.document.data;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.util.ObjectUtils;

/**
 * coalesce yields the first non-null argument, so the check passes when any of the three foreign
 * keys is set; it does not reject two being set.
 */
@Entity
@AdditionalSql("ALTER TABLE bank_statement_line_mappings ADD CONSTRAINT check_document_is_set CHECK (coalesce(received_invoice_id, invoice_id, quotation_id) IS NOT NULL);")
public class BankStatementLineMapping extends si.quasara.common.data.Entity
{
	@Id
	@GeneratedValue(generator="mggenerator")
	private Long id;
	
	@ManyToOne(fetch=FetchType.LAZY)
	private BankStatementLine bankStatementLine;
	
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name="amount", column=@Column(name="payment_amount", scale=8, precision=19)),
		@AttributeOverride(name="currency", column=@Column(name="payment_currency_code", length=3))
	})
	private Money paymentAmount;
	
	@ManyToOne(fetch=FetchType.LAZY)
	private ReceivedInvoice receivedInvoice;
	@ManyToOne(fetch=FetchType.LAZY)
	private Invoice invoice;
	@ManyToOne(fetch=FetchType.LAZY)
	private Quotation quotation;
	
	/**
	 * The unique join column lets a payment be referenced by at most one mapping.
	 */
	@ManyToOne(fetch=FetchType.EAGER)
	@JoinColumn(unique=true)
	private Payment payment;

	/**
	 * Transient, so it is never stored and is false on every loaded mapping.
	 */
	@Transient
	private boolean mappedByReference = false;
	
	public BankStatementLineMapping()
	{
	}
	
	public BankStatementLineMapping(ReceivedInvoice receivedInvoice)
	{
		this.receivedInvoice = receivedInvoice;
	}

	public BankStatementLineMapping(Invoice invoice)
	{
		this.invoice = invoice;
	}
	
	public BankStatementLineMapping(Quotation quotation)
	{
		this.quotation = quotation;
	}
	
	public BankStatementLine getBankStatementLine()
	{
		return bankStatementLine;
	}

	public Money getPaymentAmount()
	{
		return paymentAmount;
	}

	public void setPaymentAmount(Money paymentAmount)
	{
		this.paymentAmount = paymentAmount;
	}

	public ReceivedInvoice getReceivedInvoice()
	{
		return receivedInvoice;
	}
	
	public Invoice getInvoice()
	{
		return invoice;
	}
	
	public Quotation getQuotation()
	{
		return quotation;
	}

	public Payment getPayment()
	{
		return payment;
	}

	public void setPayment(Payment payment)
	{
		this.payment = payment;
	}

	public Document getDocument()
	{
		// The documents are passed in the order received invoice, invoice, quotation, and the
		// result is cast to Document.
		return (Document)ObjectUtils.coalesce(getReceivedInvoice(), getInvoice(), getQuotation());
	}

	public String toString()
	{
		// The checks run invoice, quotation, then received invoice, and each branch appends the
		// payment id and its order id when present, e.g. "[7] I: <number> (p: 5 o: 9)"; with no
		// document the base toString is used.
		if (invoice != null)
		{
			return "[" + getId() + "] I: " + invoice.getNumber() + (payment == null ? "" : " (p: " + payment.getId() + (payment.getOrder() == null ? "" : " o: " + payment.getOrder().getId()) + ")");
		}
		else if (quotation != null)
		{
			return "[" + getId() + "] Q: " + quotation.getNumber() + (payment == null ? "" : " (p: " + payment.getId() + (payment.getOrder() == null ? "" : " o: " + payment.getOrder().getId()) + ")");
		}
		else if (receivedInvoice != null)
		{
			return "[" + getId() + "] R: " + receivedInvoice.getNumber() + (payment == null ? "" : " (p: " + payment.getId() + (payment.getOrder() == null ? "" : " o: " + payment.getOrder().getId()) + ")");
		}
		else
		{
			return super.toString();
		}
	}
	
	/**
	 * Throws when no document is set, a state the database check rules out for stored rows.
	 */
	public Order findOrderThruDocument()
	{
		if (getReceivedInvoice() != null)
		{
			return getReceivedInvoice().getOrder();
		}
		else if (getInvoice() != null)
		{
			return getInvoice().getOrder();
		}
		else if (getQuotation() != null)
		{
			return getQuotation().getOrder();
		}
		else
		{
			throw new RuntimeException("can't get order");
		}
	}
	
	/**
	 * Only quotations and invoices carry a reference here; a received invoice returns null, the
	 * same as an empty mapping.
	 */
	public String findReferenceThruDocument()
	{
		if (getQuotation() != null)
		{
			return getQuotation().getReference();
		}
		else if (getInvoice() != null)
		{
			return getInvoice().getReference();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * For a quotation it goes through the order to that order's valid invoice; a received invoice
	 * or no document throws.
	 */
	public Invoice findInvoiceThruDocument()
	{
		if (getInvoice() != null)
		{
			return getInvoice();
		}
		else if (getQuotation() != null)
		{
			return getQuotation().getOrder().getValidInvoice();
		}
		else
		{
			throw new RuntimeException("can't find invoice");
		}
	}
	
	/**
	 * Each type uses a different measure: the invoice's unpaid amount, the quotation's gross
	 * total, or the received invoice's order gross total with both discounts. It returns null when
	 * no document is set.
	 */
	public Money getDocumentPayment()
	{
		if (getInvoice() != null)
		{
			return getInvoice().getUnpaidAmount();
		}
		else if (getQuotation() != null)
		{
			return getQuotation().getGrossTotal();
		}
		else if (getReceivedInvoice() != null)
		{
			return getReceivedInvoice().getOrder().getGrossTotalWithBothDiscounts();
		}
		else
		{
			return null;
		}
	}
	
	public void setDocument(ReceivedInvoice receivedInvoice, Invoice invoice, Quotation quotation)
	{
		// The asserts run only when assertions are enabled. Otherwise any combination is accepted,
		// and only the database check catches all three being null. For example, (null, invoice,
		// null) passes, while (receivedInvoice, invoice, null) fails the second assert.
		assert (receivedInvoice != null || invoice != null || quotation != null) : "one document should not be null";
		assert (ObjectUtils.countNonNulls(receivedInvoice, invoice, quotation) == 1) : "exactly one document should be non null, while others should be null";
		
		this.receivedInvoice = receivedInvoice;
		this.invoice = invoice;
		this.quotation = quotation;
	}

	public boolean isMappedByReference()
	{
		return mappedByReference;
	}

	public void setMappedByReference(boolean mappedByReference)
	{
		this.mappedByReference = mappedByReference;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}
	
	/**
	 * Compares the absolute value, so a line amount of -100 matches a document amount of 100; both
	 * values must be non-null.
	 */
	private boolean checkAmount()
	{
		return paymentAmount.abs().equalTo(getDocumentPayment());
	}

	/**
	 * Only invoices and quotations yield a party; a received invoice, like no document, gives
	 * null.
	 */
	public Party getDocumentParty()
	{
		if (invoice != null)
		{
			return invoice.getPurchaser().getParty();
		}
		else if (quotation != null)
		{
			return quotation.getOrder().getPurchaserParty();
		}
		else
		{
			return null;
		}
	}
}
