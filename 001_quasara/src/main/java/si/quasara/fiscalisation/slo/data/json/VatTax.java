/*
 * One VAT rate line: rate, taxable amount and tax amount, passed in as given; nothing here
 * computes the tax from the rate and the base.
 */
package si.quasara.fiscalisation.slo.data.json;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VatTax {
	@JsonProperty("TaxRate")
	private BigDecimal taxRate;
	@JsonProperty("TaxableAmount")
	private BigDecimal taxableAmount;
	@JsonProperty("TaxAmount")
	private BigDecimal taxAmount;

	public VatTax(BigDecimal taxRate, BigDecimal taxableAmount, BigDecimal taxAmount) {
		this.taxRate = taxRate;
		this.taxableAmount = taxableAmount;
		this.taxAmount = taxAmount;
	}
}
