/*
 * One line of a supplier price list: a supplier code set through the constructor, an optional
 * product type of ours, a net unit price and a comment. VAT and gross price are derived from the
 * product type's input tax type on each call rather than stored.
 */
package si.quasara.blagajna.product.data;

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

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	@ManyToOne(optional = true)
	@I18nName("Our product")
	private ProductType productType;

	/**
	 * Amount is stored with precision 19 and scale 8, currency as a 3-character code.
	 */
	@Embedded
	@AttributeOverrides( {
			@AttributeOverride(name="amount", column = @Column(name = "gross_unit_price_amount", scale = 8, precision = 19)),
			@AttributeOverride(name="currency", column = @Column(name = "gross_unit_price_currency_code", length = 3))
	} )
	@I18nName("Net purchase price")
	private Money netUnitPrice;

	@I18nName("Comment")
	private String comment;

	/**
	 * No-argument constructor for the persistence provider; product type and code stay null.
	 */
	public SupplierPriceListLine() {
	}

	public SupplierPriceListLine(ProductType productType, String code) {
		this.productType = productType;
		this.code = code;
	}

	public ProductType getProductType() {
		return productType;
	}

	public void setProductType(ProductType productType) {
		this.productType = productType;
	}

	public Money getNetUnitPrice() {
		return netUnitPrice;
	}

	public void setNetUnitPrice(Money netUnitPrice) {
		this.netUnitPrice = netUnitPrice;
	}

	/**
	 * Null when the line has no product type, since the tax type comes only from the product.
	 */
	@I18nName("VAT")
	public TaxType getInputTaxType() {
		return (getProductType() == null ? null : getProductType().getInputTaxType());
	}

	/**
	 * Recomputed on every call from the stored net price and the product's input tax type, so it
	 * follows any change to either.
	 */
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
}
