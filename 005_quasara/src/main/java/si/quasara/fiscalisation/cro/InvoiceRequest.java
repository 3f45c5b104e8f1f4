/*
 * Holds the fields FiscalServiceClient writes into an invoice message and exposes them through
 * package-private getters. The seller number, business premise, device and protected code all come
 * from the SignKeyGenerator given, so they stay consistent with one another. Tax groups are added
 * after construction and kept in the order added.
 */
package si.quasara.fiscalisation.cro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.cro.tax.ConsumptionTaxes;
import si.quasara.fiscalisation.cro.tax.PaymentType;
import si.quasara.fiscalisation.cro.tax.Taxes;
import si.quasara.fiscalisation.cro.tax.VatTaxes;

/**
 * The data of one invoice sent to the fiscal service for its JIR. The protected code (ZKI) is
 * computed when the request is made.
 */
public class InvoiceRequest {
	private final boolean inVatSystem;
	private final String operatorOib;
	private final long invoiceNumber;
	private final Date issueTime;
	private final InvoiceNumberScope numberScope;
	private final BigDecimal total;
	private final PaymentType paymentType;
	private final boolean subsequentDelivery;
	private final String oib;
	private final String businessPremise;
	private final String device;
	private final String zastKod;
	private final List<Taxes> taxes = new ArrayList<Taxes>();

	public InvoiceRequest(boolean inVatSystem, String operatorVatNumber, long invoiceNumber, Date issueTime,
	                      InvoiceNumberScope numberScope, BigDecimal total, PaymentType paymentType,
	                      boolean subsequentDelivery, SignKeyGenerator signKeyGenerator) {
		this.inVatSystem = inVatSystem;
		// The operator number is passed through StringUtils.extractDigits before it is stored.
		this.operatorOib = StringUtils.extractDigits(operatorVatNumber);
		this.invoiceNumber = invoiceNumber;
		this.issueTime = issueTime;
		this.numberScope = numberScope;
		this.total = total;
		this.paymentType = paymentType;
		this.subsequentDelivery = subsequentDelivery;
		this.oib = signKeyGenerator.getOib();
		this.businessPremise = signKeyGenerator.getBusinessPremise();
		this.device = signKeyGenerator.getDevice();
		// Computed once from the same invoice number, issue time and total stored in this object,
		// so the code and the sent values match.
		this.zastKod = signKeyGenerator.generate(invoiceNumber, issueTime, total);
	}

	/**
	 * VAT and consumption groups share one list, which FiscalServiceClient writes in the order the
	 * groups were added.
	 */
	public void addVatTaxes(VatTaxes vatTaxes) {
		taxes.add(vatTaxes);
	}

	public void addConsumptionTaxes(ConsumptionTaxes consumptionTaxes) {
		taxes.add(consumptionTaxes);
	}

	public String getZastKod() {
		return zastKod;
	}

	boolean isInVatSystem() {
		return inVatSystem;
	}

	String getOperatorOib() {
		return operatorOib;
	}

	long getInvoiceNumber() {
		return invoiceNumber;
	}

	Date getIssueTime() {
		return issueTime;
	}

	InvoiceNumberScope getNumberScope() {
		return numberScope;
	}

	BigDecimal getTotal() {
		return total;
	}

	PaymentType getPaymentType() {
		return paymentType;
	}

	boolean isSubsequentDelivery() {
		return subsequentDelivery;
	}

	String getOib() {
		return oib;
	}

	String getBusinessPremise() {
		return businessPremise;
	}

	String getDevice() {
		return device;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	List<Taxes> getTaxes() {
		return taxes;
	}
}
