/*
 * Stores one tax-rate slice of an advance payment: the gross and net amounts paid under one tax
 * type, and that type's percentage copied in at construction. The tax portion is not stored; it is
 * derived from the two amounts on each call, so it follows any later change made through the
 * setters.
 */
package si.quasara.blagajna.order.data;

import java.math.BigDecimal;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.data.TaxType;

@Entity
public class AdvanceTaxLine extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;
	
	@Embedded
	@AttributeOverrides({
			@AttributeOverride(name = "amount", column = @Column(name = "gross_money_paid_amount", scale = 8, precision = 19)),
			@AttributeOverride(name = "currency", column = @Column(name = "gross_money_paid_currency_code", length = 3)) })
	private Money grossMoneyPaid;

	@Embedded
	@AttributeOverrides({
			@AttributeOverride(name = "amount", column = @Column(name = "net_money_paid_amount", scale = 8, precision = 19)),
			@AttributeOverride(name = "currency", column = @Column(name = "net_money_paid_currency_code", length = 3)) })
	private Money netMoneyPaid;

	@Column(scale = 2, precision = 5, nullable = false)
	private BigDecimal percentage;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private TaxType taxType;

	/**
	 * No-argument constructor for JPA, which needs one to build the entity when loading it; it
	 * leaves every field null.
	 */
	public AdvanceTaxLine() {

	}
	
	public AdvanceTaxLine(TaxType taxType, Money grossMoneyPaid, Money netMoneyPaid) {
		this.taxType = taxType;
		// Copies the rate into this line's own column, so the stored percentage stays as it was at
		// construction even if the tax type's percentage changes later; a null taxType throws a
		// NullPointerException here.
		this.percentage = taxType.getPercentage();
		this.grossMoneyPaid = grossMoneyPaid;
		this.netMoneyPaid = netMoneyPaid;
	}

	public BigDecimal getPercentage() {
		return percentage;
	}

	/**
	 * Vrne odstotek kot razmerje (deljen s 100).
	*/
	public BigDecimal getMathValue() {
		// Shifts the decimal point two places without rounding, for example a stored 22.00 becomes
		// 0.2200, ready to multiply an amount by.
		return percentage.movePointLeft(2);
	}
	
	public Money getGrossMoneyPaid() {
		return grossMoneyPaid;
	}

	public Money getNetMoneyPaid() {
		return netMoneyPaid;
	}
	
	public Money getTaxTotal() {
		// Computed on every call, for example 12.20 gross minus 10.00 net gives 2.20 of tax.
		return getGrossMoneyPaid().subtract(getNetMoneyPaid());
	}

	public TaxType getTaxType() {
		return taxType;
	}

	public void setGrossMoneyPaid(Money grossMoneyPaid) {
		this.grossMoneyPaid = grossMoneyPaid;
	}

	public void setNetMoneyPaid(Money netMoneyPaid) {
		this.netMoneyPaid = netMoneyPaid;
	}

	public void setPercentage(BigDecimal percentage) {
		this.percentage = percentage;
	}

	public void setTaxType(TaxType taxType) {
		this.taxType = taxType;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
}
