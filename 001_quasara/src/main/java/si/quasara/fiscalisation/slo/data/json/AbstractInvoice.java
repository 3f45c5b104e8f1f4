/*
 * Fields shared by both invoice kinds, written under their JSON names; with NON_NULL, an unset
 * customer VAT number is left out.
 */
package si.quasara.fiscalisation.slo.data.json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What an invoice and a sales book invoice send alike: tax number, amount, taxes and the customer.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AbstractInvoice {
	/**
	 * The pattern has no zone designator, so dates are written as local times in TIME_ZONE
	 * whatever the JVM default zone is.
	 */
	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String TIME_ZONE = "Europe/Ljubljana";

	@JsonProperty("TaxNumber")
	private long taxNumber;
	@JsonProperty("CustomerVATNumber")
	private String customerVatNumber;
	@JsonProperty("InvoiceAmount")
	private BigDecimal invoiceAmount;
	@JsonProperty("PaymentAmount")
	private BigDecimal paymentAmount;
	/**
	 * Starts empty and grows only through addTaxesPerSeller; NON_NULL does not drop an empty list.
	 */
	@JsonProperty("TaxesPerSeller")
	private List<TaxesPerSeller> taxesPerSeller = new ArrayList<TaxesPerSeller>();

	protected AbstractInvoice(long taxNumber, BigDecimal invoiceAmount) {
		this.taxNumber = taxNumber;
		this.invoiceAmount = invoiceAmount;
		// The payment amount starts equal to the invoice amount, and nothing here changes it
		// afterwards.
		this.paymentAmount = invoiceAmount;
	}

	public long getTaxNumber() {
		return taxNumber;
	}

	public void setCustomerVatNumber(String customerVatNumber) {
		this.customerVatNumber = customerVatNumber;
	}

	public void addTaxesPerSeller(TaxesPerSeller taxes) {
		taxesPerSeller.add(taxes);
	}
}
