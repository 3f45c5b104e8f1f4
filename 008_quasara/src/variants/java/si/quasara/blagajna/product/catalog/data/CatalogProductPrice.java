/*
 * Holds one gross price of a catalog product within a price list, with an optional own tax type,
 * the instant it becomes valid and a flag for setting the price at sale time. Net values are
 * derived on each call from the gross price and the tax type that getActualTaxType resolves, which
 * falls back to the product's tax type. Each setter that links a product or price list first runs
 * checkIfProductAndPricelistConsistent, so the price list has to be assigned before the product.
 * Instances order newest first by validFrom, with ties broken by guid.
 */
package si.quasara.blagajna.product.catalog.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.BusinessException;
import si.quasara.common.data.BiDirAssocUtils;
import si.quasara.common.util.PriceUtils;

@Entity
@Table(appliesTo = "catalog_product_prices", indexes = {
		@Index(name="catalog_product_id_index", columnNames="catalog_product_id"),
		@Index(name="catalog_product_prices_catalog_product_valid_from_index", columnNames={"catalog_product_id", "validFrom"})
	})
public class CatalogProductPrice extends si.quasara.common.data.Entity implements Comparable<CatalogProductPrice> {
	
	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition="int4")	
	private Long id;
	
	@Embedded
	private Money grossPrice;
	
	@ManyToOne
	private TaxType taxType;
	
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private CatalogProduct catalogProduct;
	
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@Cascade(CascadeType.EVICT)
	private PriceList priceList;
	
	@Basic
	private boolean setPriceAtSale;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date validFrom = new Date();	
	
	public CatalogProductPrice() {		
	}
	
	public CatalogProductPrice(PriceList priceList) {
		this(null, null, priceList);
	}
	
	public CatalogProductPrice(CatalogProduct catalogProduct, Money grossPrice, PriceList priceList) {
		this(catalogProduct, grossPrice, priceList, null);
	}

	public CatalogProductPrice(CatalogProduct catalogProduct, Money grossPrice, PriceList priceList, Date timestamp) {
		this(catalogProduct, grossPrice, priceList, timestamp, null);
	}
	
	// The price list is set before the product so that the catalog check in setCatalogProduct
	// compares against it; with assertions enabled, a null price list fails in setPriceList.
	public CatalogProductPrice(CatalogProduct catalogProduct, Money grossPrice, PriceList priceList, Date timestamp, Boolean isSetPriceAtSale) {
		setPriceList(priceList);
		setCatalogProduct(catalogProduct);
		setGrossPrice(grossPrice);
		
		if (timestamp != null) {
			setValidFrom(timestamp);
			
			// An explicit isSetPriceAtSale wins; the history is searched only when it is null, a
			// timestamp was given and a product exists.
			if (catalogProduct != null && isSetPriceAtSale == null) {
				// inherit the flag from the newest earlier price in the history
				List<CatalogProductPrice> priceHistory = catalogProduct.getPriceHistory(priceList);
				// Takes the first entry, in the order getPriceHistory returns, whose validFrom
				// lies strictly before timestamp; an entry at exactly timestamp is passed over,
				// and with no match the flag stays null and becomes false below.
				for (CatalogProductPrice p : priceHistory) {
					Date d = p.getValidFrom();
					if (d.before(timestamp)) {
						isSetPriceAtSale = p.isSetPriceAtSale();
						break;
					}
				}
			}	
		}
			
		setSetPriceAtSale(isSetPriceAtSale != null ? isSetPriceAtSale : false);
	}
	
	public Money getGrossPrice() {
		return grossPrice;
	}	
	
	public void setGrossPrice(Money grossPrice) {
		this.grossPrice = grossPrice;
	}
	
	public TaxType getTaxType() {
		return taxType;
	}
	
	public TaxType getActualTaxType() {
		return getActualTaxType(getCatalogProduct(), this);		
	}
	
	// The price's own tax type wins; otherwise the product's is used, and null results when
	// neither exists. Example: a price with no tax type on a product taxed T yields T.
	public static TaxType getActualTaxType(CatalogProduct catalogProduct, CatalogProductPrice price) {
		if (price != null && price.getTaxType() != null) {
			return price.getTaxType();
		} else {
			return catalogProduct == null ? null : catalogProduct.getTaxType();
		}
	}
	
	public void setTaxType(TaxType taxType) {
		this.taxType = taxType;
	}
	
	// The value is stored only as gross, so the result depends on the tax type resolved at call
	// time: set the tax type and product first. Without any tax type, the net amount is kept
	// unchanged as the gross.
	public void setNetPrice(Money netPrice) {
		if (netPrice == null) {
			setGrossPrice(null);
		} else {
			TaxType taxType = getActualTaxType();
			if (taxType == null) {
				setGrossPrice(netPrice);
			} else {
				BigDecimal tax = taxType.getMathValue();
				setGrossPrice(PriceUtils.convertToGross(netPrice, tax));
			}
		}
	}
	
	// Recomputed from the stored gross on every call, so changing the tax type later changes this
	// result.
	public Money getNetPrice() {
		return PriceUtils.convertToNet(getGrossPrice(), getActualTaxType());
	}
	
	public Money getPrice(boolean returnNetPrice) {
		return returnNetPrice ? getNetPrice() : getGrossPrice();
	}
	
	public CatalogProduct getCatalogProduct() {
		return catalogProduct;
	}
	
	private void checkIfProductAndPricelistConsistent(CatalogProduct catalogProduct, PriceList priceList) {
		// Throws only when both sides reach a catalog and the two differ; a null anywhere along
		// either chain lets the link pass.
		if (catalogProduct != null && priceList != null && priceList.getCatalog() != null
				&& catalogProduct.getParentCategory() != null
				&& catalogProduct.getParentCategory().getCatalog() != null 
				&& !catalogProduct.getParentCategory().getCatalog().equals(priceList.getCatalog())) {
			throw new BusinessException(I18n.i18n("CatalogProductPrice.PriceListAndProductNotInSameCatalogError", "Product and it's price are not part of the same catalog!"));
		}
	}
	
	public void setCatalogProduct(CatalogProduct catalogProduct) {
		checkIfProductAndPricelistConsistent(catalogProduct, priceList);
		// The field is not assigned here; the link is handed to BiDirAssocUtils, which is given
		// the product's prices collection name and this side's catalogProduct property name.
		BiDirAssocUtils.addOrRemoveOneToMany(catalogProduct, this, "prices", "catalogProduct");
	}
	
	public void setCatalogProductInternal(CatalogProduct catalogProduct) {
		checkIfProductAndPricelistConsistent(catalogProduct, priceList);
	
		this.catalogProduct = catalogProduct;
		// Detaching from the product also drops the price list, so a price without a product keeps
		// no price list either.
		if (catalogProduct == null && getPriceList() != null) {
			priceList = null;
		}
	}
	
	public void setPriceList(PriceList priceList) {
		assert priceList != null: "priceList is null";
		
		checkIfProductAndPricelistConsistent(catalogProduct, priceList);
		this.priceList = priceList;		
	}
	
	public PriceList getPriceList() {
		return priceList;
	}		

	public Date getValidFrom() {
		return validFrom;
	}
	
	public void setValidFrom(Date startDate) {
		this.validFrom = startDate;
	}
	
	public boolean isSetPriceAtSale() {
		return setPriceAtSale;
	}	
	
	public void setSetPriceAtSale(boolean isSetPriceAtSale) {
		this.setPriceAtSale = isSetPriceAtSale;
	}
	
	@Override
	public int compareTo(CatalogProductPrice other) {
		int compare = getValidFrom().compareTo(other.getValidFrom());
		if (compare != 0) {
			// Negated so that a later validFrom sorts first; equal instants fall back to guid so
			// that distinct prices do not compare as equal.
			return -compare;
		} else {
			return getGuid().compareTo(other.getGuid());
		}
	}

	public boolean isDefined() {		
		// A price with no gross amount still counts as defined when it is to be set at sale.
		return getNetPrice() != null || isSetPriceAtSale();
	}	
	
	public boolean isEmpty() {
        return !isDefined();
    }

	public Long getId() {
		return id;
	}	

	public void setId(Long id) {
		this.id = id;
	}
}
