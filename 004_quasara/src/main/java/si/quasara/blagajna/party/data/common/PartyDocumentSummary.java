/*
 * Holds one line of a party's document statement: an invoice, received invoice or payment, with
 * its dates, debit and credit amounts and an optional running debt. Summaries sort by date, then
 * by document number, then by payment id, then by document id, so a list of them can be ordered
 * chronologically with ties broken by number and id. Through addPaymentSummary, a summary can also
 * collect other summaries as its payments.
 */
package si.quasara.blagajna.party.data.common;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.DocumentNumber;

public class PartyDocumentSummary implements Comparable<PartyDocumentSummary> {
	
	private Date documentDate;
	
	private Date paymentDueDate;
	
	private Money debitAmount;
	
	private Money creditAmount;
	
	private Long documentId;

	private DocumentNumber documentNumber;

	private PartyDocumentSummaryType documentType;

	private Payment payment;

	private Order order;

	private Money debt;
	
	/**
	 * Compared by identity, since this class does not override equals or hashCode; adding the same
	 * instance twice keeps one entry.
	 */
	private Set<PartyDocumentSummary> paymentSummaries = new HashSet<PartyDocumentSummary>();

	/**
	 * Convenience form with no debt; the debt stays null until setDebt is called.
	 */
	public PartyDocumentSummary(
			Order order, 
			Payment payment, 
			PartyDocumentSummaryType type, 
			Date paymentDueDays, 
			Long documentId, 
			DocumentNumber documentNumber, 
			Money debitAmount, 
			Money creditAmount, 
			Date date) {
		
		this(order, payment, type, paymentDueDays, documentId, documentNumber, debitAmount, creditAmount, date, null);
	}
	
	/**
	 * Convenience form with no payment, which takes the debt directly.
	 */
	public PartyDocumentSummary(
			Order order, 
			PartyDocumentSummaryType type, 
			Date paymentDueDays, 
			Long documentId, 
			DocumentNumber documentNumber, 
			Money debitAmount, 
			Money creditAmount, 
			Date date,
			Money debt) {
		
		this(order, null, type, paymentDueDays, documentId, documentNumber, debitAmount, creditAmount, date, debt);
	}
	
	/**
	 * Every value is stored as given, with no checks; the Date parameter named paymentDueDays
	 * becomes paymentDueDate.
	 */
	public PartyDocumentSummary(
			Order order, 
			Payment payment, 
			PartyDocumentSummaryType type, 
			Date paymentDueDays, 
			Long documentId, 
			DocumentNumber documentNumber, 
			Money debitAmount, 
			Money creditAmount, 
			Date date,
			Money debt) {
		
		this.order = order;
		this.payment = payment;
		this.documentType = type;
		this.paymentDueDate = paymentDueDays;
		this.documentNumber = documentNumber;
		this.documentId = documentId;
		this.debitAmount = debitAmount;
		this.creditAmount = creditAmount;
		this.documentDate = date;
		this.debt = debt;
	}

	public Order getOrder() {
		return order;
	}

	/**
	 * Needs a non-null order, unlike getOrder.
	 */
	public DocumentNumber getOrderNumber() {
		return order.getNumber();
	}

	public Payment getPayment() {
		return payment;
	}

	public Date getDocumentDate() {
		return documentDate;
	}

	public Money getDebitAmount() {
		return debitAmount;
	}

	public Money getCreditAmount() {
		return creditAmount;
	}

	public DocumentNumber getDocumentNumber() {
		return documentNumber;
	}

	public Date getPaymentDueDate() {
		return paymentDueDate;
	}

	public PartyDocumentSummaryType getDocumentType() {
		return documentType;
	}

	public Money getDebt() {
		return debt;
	}

	public void setDebt(Money debt) {
		this.debt = debt;
	}

	public Long getDocumentId() {
		return documentId;
	}

	/**
	 * Returns a number only for RECEIVED_INVOICE summaries whose order has a valid received
	 * invoice; invoices and payments always give null.
	 */
	public String getInvoiceNumber() {
		if (documentType == PartyDocumentSummaryType.RECEIVED_INVOICE && order.getValidReceivedInvoice() != null) {
			return order.getValidReceivedInvoice().getInvoiceNumber();
		}
		
		return null;
	}

	@Override
	public int compareTo(PartyDocumentSummary o) {
		
		// Both document dates must be non-null, because the first comparison dereferences them.
		int compareResult = getDocumentDate().compareTo(o.getDocumentDate());
		
		if (compareResult != 0) {
			return compareResult;
		}
		
		// A summary with a number sorts after one without, and one without sorts before one
		// with.
		if (getDocumentNumber() != null) {
			if (o.getDocumentNumber() == null) {
				return 1;
			}
			
			compareResult = getDocumentNumber().compareTo(o.getDocumentNumber());
			
			if (compareResult != 0) {
				return compareResult;
			}
		} else if (o.getDocumentNumber() != null) {
			return -1;
		}

		// Payment ids decide only when both sides have a payment; for example, equal dates and
		// numbers with payment ids 7 and 9 give -1. If only one side has a payment, the document
		// ids decide.
		if (getPayment() != null && o.getPayment() != null) {
			return getPayment().getId().compareTo(o.getPayment().getId());
		}
		
		// A null document id sorts first, but two summaries whose ids are both null compare as
		// equal.
		if (getDocumentId() != null) {
			if (o.getDocumentId() != null) {
				return getDocumentId().compareTo(o.getDocumentId());
			} else {
				return 1;
			}
		} else {
			return o.getDocumentId() == null ? 0 : -1;
		}
	}
	
	public void addPaymentSummary(PartyDocumentSummary summary) {
		paymentSummaries.add(summary);
	}

	/**
	 * Returns the live set, so callers that modify it change this summary.
	 */
	public Set<PartyDocumentSummary> getPaymentSummaries() {
		return paymentSummaries;
	}
	
}
