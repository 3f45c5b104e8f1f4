/*
 * Maps one persisted line of a supplier price list. It ties a code, inherited through
 * CatalogEntity, to one of our product types, together with a net purchase price, a comment and a
 * conversion ratio. The VAT type and the gross price are not stored; each call derives them from
 * the linked product type's input tax and the net price. clone copies the stored values into a new
 * line that has no id.
 */
package si.quasara.blagajna.product.data;

import java.math.BigDecimal;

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
public class SupplierPriceListLine extends CatalogEntity implements si.quasara.common.data.Cloneable<SupplierPriceListLine> {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	@ManyToOne(optional = true)
	@I18nName("Our product")
	private ProductType productType;

	/**
	 * The net price is stored in the columns gross_unit_price_amount and
	 * gross_unit_price_currency_code, with eight decimal places.
	 */
	@Embedded
	@AttributeOverrides({
			@AttributeOverride(name = "amount", column = @Column(name = "gross_unit_price_amount", scale = 8, precision = 19)),
			@AttributeOverride(name = "currency", column = @Column(name = "gross_unit_price_currency_code", length = 3))
	})
	@I18nName("Net purchase price")
	private Money netUnitPrice;

	@I18nName("Comment")
	private String comment;

	/**
	 * Stored with up to 19 digits, eight of them after the decimal point.
	 */
	@Column(scale = 8, precision = 19)
	private BigDecimal conversionRatio;

	public SupplierPriceListLine() {
	}

	/**
	 * code is the field inherited from CatalogEntity; the id stays null until the generator
	 * assigns one.
	 */
	public SupplierPriceListLine(ProductType productType, String code) {
		this.productType = productType;
		this.code = code;
	}

	@Override
	public SupplierPriceListLine clone() {
		// Shallow copy: the id is not copied, so the result persists as a new row, while the
		// product type and Money references are shared with this line.
		SupplierPriceListLine line = new SupplierPriceListLine();
		line.code = getCode();
		line.productType = getProductType();
		line.netUnitPrice = getNetUnitPrice();
		line.conversionRatio = getConversionRatio();
		line.comment = getComment();
		return line;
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

	@I18nName("VAT")
	public TaxType getInputTaxType() {
		// Returns null when no product type is linked, because the tax type comes from that
		// product.
		return getProductType() == null ? null : getProductType().getInputTaxType();
	}

	@I18nName("Gross purchase price")
	public Money getGrossUnitPrice() {
		// Recomputed on each call and never stored, so it follows the product's current input tax
		// type.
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

	public BigDecimal getConversionRatio() {
		return conversionRatio;
	}

	public void setConversionRatio(BigDecimal ratio) {
		this.conversionRatio = ratio;
	}
}
