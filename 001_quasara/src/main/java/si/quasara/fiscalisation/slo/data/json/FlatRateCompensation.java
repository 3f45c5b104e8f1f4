/*
 * One flat-rate compensation entry: rate, taxable amount and amount, written under their JSON
 * names. Nothing computes or checks the amount from the other two values; callers pass all three.
 */
package si.quasara.fiscalisation.slo.data.json;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FlatRateCompensation {
	@JsonProperty("FlatRateRate")
	private BigDecimal flatRateRate;
	@JsonProperty("FlatRateTaxableAmount")
	private BigDecimal flatRateTaxableAmount;
	@JsonProperty("FlatRateAmount")
	private BigDecimal flatRateAmount;

	public FlatRateCompensation(BigDecimal flatRateRate, BigDecimal flatRateTaxableAmount, BigDecimal flatRateAmount) {
		this.flatRateRate = flatRateRate;
		this.flatRateTaxableAmount = flatRateTaxableAmount;
		this.flatRateAmount = flatRateAmount;
	}
}
