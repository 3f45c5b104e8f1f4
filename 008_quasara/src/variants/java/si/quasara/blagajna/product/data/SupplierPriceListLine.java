/*
 * A persisted line of a supplier price list. It links the supplier's code (an inherited field) to
 * an optional product type, a net unit price and a comment. The gross price is computed from the
 * net price and the product's input tax type. The conversion ratio is stored in the inherited
 * zzLong1 as a whole number of thousandths.
 */
package si.quasara.blagajna.product.data;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.data.Money;
import si.quasara.common.data.CatalogEntity;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;
import si.quasara.common.util.PriceUtils;

@Entity
@I18nName("Supplier pricelist line")
@I18nNamePlural("Supplier pricelist lines")
public class SupplierPriceListLine extends CatalogEntity {

	/**
	 * Three decimals make the stored divisor 1000.
	 */
	private static final int CONVERSION_RATIO_DECIMALS = 3;

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;
	
	@ManyToOne(optional = true)
	@I18nName("Our product")
	private ProductType productType;

	@Embedded
	@AttributeOverrides( {
		@AttributeOverride(name = "amount", column = @Column(name = "gross_unit_price_amount", scale = 8, precision = 19)), 
		@AttributeOverride(name = "currency", column = @Column(name = "gross_unit_price_currency_code", length=3)) 
	} )
	@I18nName("Net purchase price")
	private Money netUnitPrice;

	@I18nName("Comment")
	private String comment;
	
	
	/*  === ctors ===  */
	
	public SupplierPriceListLine() {
		super();
	}

	/**
	 * Sets the inherited code alongside the product type; the price stays unset.
	 */
	public SupplierPriceListLine(ProductType productType, String code) {
		this.productType = productType;
		this.code = code;
	}
	
	
	/*  === getters & setters === */
	
	public ProductType getProductType() {
		return productType;
	}
	
	public void setProductType(ProductType productType) {
		this.productType = productType;
	}

	public Money getNetUnitPrice() {
		return netUnitPrice;
	}

	public void setNetUnitPrice(Money netPrice) {
		this.netUnitPrice = netPrice;
	}
	
	@I18nName("VAT")
	public TaxType getInputTaxType() {
		// Without a product type there is no tax type; null is then passed on to the gross
		// conversion.
		return getProductType() == null ? null : getProductType().getInputTaxType();
	}

	@I18nName("Gross purchase price")
	public Money getGrossUnitPrice() {
		return PriceUtils.convertToGross(getNetUnitPrice(), getInputTaxType());
	}
	
	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}


	/** Razmerje je shranjeno v zzLong1 kot celo stevilo v tisocinkah. */
	public BigDecimal getConversionRatio() {
		BigDecimal ratio = BigDecimal.ONE;
		
		if (this.zzLong1 != null) {
			// E.g. zzLong1 1500 becomes 1500.000 / 1000 = 1.500; an unset value reads as 1.
			ratio = new BigDecimal(this.zzLong1).setScale(CONVERSION_RATIO_DECIMALS, RoundingMode.HALF_UP).divide(getConversionRatioDivisor(), BigDecimal.ROUND_HALF_UP);
		}
		
		return ratio;
	}

	/** Razmerje se shrani v zzLong1 kot celo stevilo v tisocinkah. */
	public void setConversionRatio(BigDecimal ratio) {
		// E.g. 1.2345 × 1000 = 1234.5; longValue truncates it to 1234, so the ratio reads back as
		// 1.234.
		this.zzLong1 = ratio == null ? null : ratio.multiply(getConversionRatioDivisor()).longValue();
	}

	private BigDecimal getConversionRatioDivisor() {
		// 10 to the power 3 gives 1000.
		int divisor = (int) Math.pow(10, CONVERSION_RATIO_DECIMALS);
		return new BigDecimal(divisor);
	}
	
}
