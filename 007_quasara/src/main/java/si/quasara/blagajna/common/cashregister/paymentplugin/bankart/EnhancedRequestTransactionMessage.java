/*
 * Extends the terminal request message so that it also carries the invoice being paid. The task
 * that wraps the message reads the invoice from it to fill its own base class. One constructor is
 * for plain requests; the other also passes a transaction-to-void number to the parent.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import java.math.BigDecimal;

import si.quasara.bankart.protocol.PrinterFlag;
import si.quasara.bankart.protocol.RequestTransactionMessage;
import si.quasara.bankart.protocol.TransactionType;
import si.quasara.blagajna.order.data.Invoice;

public class EnhancedRequestTransactionMessage extends RequestTransactionMessage {

	/**
	 * Set only by the constructors and never changed, so the task and this message always refer to
	 * the same invoice.
	 */
	private Invoice invoice;

	public EnhancedRequestTransactionMessage(int sequenceNumber, TransactionType transactionType, PrinterFlag printerFlag, BigDecimal transactionAmount, Invoice invoice) {
		super(sequenceNumber, transactionType, printerFlag, transactionAmount);
		this.invoice = invoice;
	}

	public EnhancedRequestTransactionMessage(int sequenceNumber, TransactionType transactionType, PrinterFlag printerFlag, Integer transactionToVoidNumber, BigDecimal transactionAmount, Invoice invoice) {
		super(sequenceNumber, transactionType, printerFlag, transactionToVoidNumber, transactionAmount);
		this.invoice = invoice;
	}

	public Invoice getInvoice() {
		return this.invoice;
	}
}
