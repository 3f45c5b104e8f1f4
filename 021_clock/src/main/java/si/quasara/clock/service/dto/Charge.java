/*
 * Outgoing charge data: callers fill it through setters, and Jackson writes the fields under
 * snake_case names because getters are hidden from it.
 */
package si.quasara.clock.service.dto;

import java.math.BigDecimal;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One charge on a folio. Either a charge template or a revenue group places it; a negative
 * quantity reverses an earlier charge.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Charge {

	@JsonProperty("service_date")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private Date serviceDate;

	@JsonProperty("revenue_group")
	private String revenueGroup;

	/**
	 * Boxed, so it stays null unless set.
	 */
	@JsonProperty("charge_template_id")
	private Long chargeTemplateId;

	@JsonProperty("text")
	private String text;

	/**
	 * BigDecimal keeps the scale the caller gives, so 2.50 is written with two places.
	 */
	@JsonProperty("price")
	private BigDecimal price;

	@JsonProperty("tax_rate")
	private BigDecimal taxRate;

	@JsonProperty("currency")
	private String currency;

	/**
	 * Primitive, so it is always written, as 0 when never set; the test sends -1.
	 */
	@JsonProperty("quantity")
	private int quantity;

	public void setServiceDate(Date serviceDate) {
		this.serviceDate = serviceDate;
	}

	public void setRevenueGroup(String revenueGroup) {
		this.revenueGroup = revenueGroup;
	}

	public void setChargeTemplateId(Long chargeTemplateId) {
		this.chargeTemplateId = chargeTemplateId;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public void setTaxRate(BigDecimal taxRate) {
		this.taxRate = taxRate;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
