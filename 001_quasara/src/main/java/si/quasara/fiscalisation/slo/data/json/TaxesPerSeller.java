/*
 * Taxes of one seller: lists of VAT and flat-rate entries filled by the add methods, and four
 * optional amounts set one by one.
 */
package si.quasara.fiscalisation.slo.data.json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * NON_EMPTY drops empty lists and null amounts, so a seller with only VAT sends just the VAT
 * array.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class TaxesPerSeller {
	@JsonProperty("VAT")
	private List<VatTax> vat = new ArrayList<VatTax>();
	@JsonProperty("FlatRateCompensation")
	private List<FlatRateCompensation> flatRateCompensation = new ArrayList<FlatRateCompensation>();
	@JsonProperty("OtherTaxesAmount")
	private BigDecimal otherTaxesAmount;
	@JsonProperty("ExemptVATTaxableAmount")
	private BigDecimal exemptVATTaxableAmount;
	@JsonProperty("ReverseVATTaxableAmount")
	private BigDecimal reverseVATTaxableAmount;
	@JsonProperty("NonTaxableAmount")
	private BigDecimal nonTaxableAmount;

	public void addVatTax(VatTax vatTax) {
		vat.add(vatTax);
	}

	public void addFlatRateCompensations(FlatRateCompensation compensation) {
		flatRateCompensation.add(compensation);
	}

	public void setOtherTaxesAmount(BigDecimal otherTaxesAmount) {
		this.otherTaxesAmount = otherTaxesAmount;
	}

	public void setExemptVATTaxableAmount(BigDecimal exemptVATTaxableAmount) {
		this.exemptVATTaxableAmount = exemptVATTaxableAmount;
	}

	public void setReverseVATTaxableAmount(BigDecimal reverseVATTaxableAmount) {
		this.reverseVATTaxableAmount = reverseVATTaxableAmount;
	}

	public void setNonTaxableAmount(BigDecimal nonTaxableAmount) {
		this.nonTaxableAmount = nonTaxableAmount;
	}
}
