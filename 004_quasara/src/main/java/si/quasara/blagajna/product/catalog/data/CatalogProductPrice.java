/*
 * Stores one gross price of a catalog product within one price list, valid from a timestamp
 * onward. The net price is not stored; it is derived on demand from the gross price and the
 * effective tax type, which is the price's own tax type or else the product's. Setting the product
 * or the price list rejects a pair whose catalogs differ. Prices sort by validFrom, and a price
 * counts as defined when it has an amount or is entered at sale.
 */
package si.quasara.blagajna.product.catalog.data;

import java.math.BigDecimal;
import java.util.Date;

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
@Table(appliesTo = "catalog_product_prices", indexes = { @Index(name = "catalog_product_id_index", columnNames = "catalog_product_id"), @Index(name = "catalog_product_prices_catalog_product_valid_from_index", columnNames = { "catalog_product_id", "validFrom" }) })
public class CatalogProductPrice extends si.quasara.common.data.Entity implements Comparable<CatalogProductPrice> {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    @Embedded
    private Money grossPrice;

    @ManyToOne
    private TaxType taxType;

    // Required. This class writes the field only in setCatalogProductInternal, while
    // setCatalogProduct goes through BiDirAssocUtils with the "prices" collection.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private CatalogProduct catalogProduct;

    // Required. Evicting this price from a Hibernate session also evicts its price list.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @Cascade(value = CascadeType.EVICT)
    private PriceList priceList;

    // When true the amount is entered at sale time, so the price counts as defined even without an
    // amount.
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

    // The price list is set first. At that point setPriceList checks against the product field,
    // which is still null, and setCatalogProduct then checks against the list already set. A null
    // isSetPriceAtSale ends up false unless it is inherited.
    public CatalogProductPrice(CatalogProduct catalogProduct, Money grossPrice, PriceList priceList, Date timestamp, Boolean isSetPriceAtSale) {
        setPriceList(priceList);
        setCatalogProduct(catalogProduct);
        setGrossPrice(grossPrice);
        if (timestamp != null) {
            setValidFrom(timestamp);
            // The flag is inherited only when there is both an explicit timestamp and a product.
            // The comparison is strict, so a history entry at exactly the timestamp, such as this
            // price once it is in the history, is skipped. With entries at 10:00 and 08:00 and a
            // timestamp of 09:00, the flag comes from the 08:00 entry.
            if (catalogProduct != null && isSetPriceAtSale == null) {
                // take the flag from the first earlier price in the history
                for (CatalogProductPrice catalogProductPrice : catalogProduct.getPriceHistory(priceList)) {
                    Date date = catalogProductPrice.getValidFrom();
                    if (date.before(timestamp)) {
                        isSetPriceAtSale = catalogProductPrice.isSetPriceAtSale();
                        break;
                    }
                }
            }
        }
        setSetPriceAtSale(isSetPriceAtSale == null ? false : isSetPriceAtSale);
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

    // A tax type on the price overrides the product's. With neither present, or with no product,
    // the result is null.
    public static TaxType getActualTaxType(CatalogProduct catalogProduct, CatalogProductPrice price) {
        if (price != null && price.getTaxType() != null) {
            return price.getTaxType();
        }
        return catalogProduct == null ? null : catalogProduct.getTaxType();
    }

    public void setTaxType(TaxType taxType) {
        this.taxType = taxType;
    }

    // Only the gross amount is stored, so the effective tax type must be in place first. A tax
    // type set afterwards changes getNetPrice but not the stored gross. Without a tax type the net
    // amount is stored unchanged as gross.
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

    public Money getNetPrice() {
        return PriceUtils.convertToNet(getGrossPrice(), getActualTaxType());
    }

    public Money getPrice(boolean returnNetPrice) {
        return returnNetPrice ? getNetPrice() : getGrossPrice();
    }

    public CatalogProduct getCatalogProduct() {
        return catalogProduct;
    }

    // Throws only when both catalogs are known and differ. A null product, list, list catalog,
    // parent category or category catalog skips the check.
    private void checkIfProductAndPricelistConsistent(CatalogProduct catalogProduct, PriceList priceList) {
        if (catalogProduct != null && priceList != null && priceList.getCatalog() != null) {
            if (catalogProduct.getParentCategory() != null && catalogProduct.getParentCategory().getCatalog() != null) {
                if (!catalogProduct.getParentCategory().getCatalog().equals(priceList.getCatalog())) {
                    throw new BusinessException(I18n.i18n("CatalogProductPrice.PriceListAndProductNotInSameCatalogError", "Product and it's price are not part of the same catalog!"));
                }
            }
        }
    }

    public void setCatalogProduct(CatalogProduct catalogProduct) {
        checkIfProductAndPricelistConsistent(catalogProduct, priceList);
        BiDirAssocUtils.addOrRemoveOneToMany(catalogProduct, this, "prices", "catalogProduct");
    }

    // Clearing the product also clears the price list, so a price without a product keeps neither
    // reference.
    public void setCatalogProductInternal(CatalogProduct catalogProduct) {
        checkIfProductAndPricelistConsistent(catalogProduct, priceList);
        this.catalogProduct = catalogProduct;
        if (catalogProduct == null && getPriceList() != null) {
            priceList = null;
        }
    }

    public void setPriceList(PriceList priceList) {
        // With assertions enabled, a null list fails here, including when it comes through the
        // one-argument constructor.
        assert priceList != null : "priceList is null";
        checkIfProductAndPricelistConsistent(catalogProduct, priceList);
        this.priceList = priceList;
    }

    public PriceList getPriceList() {
        return priceList;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public boolean isSetPriceAtSale() {
        return setPriceAtSale;
    }

    public void setSetPriceAtSale(boolean setPriceAtSale) {
        this.setPriceAtSale = setPriceAtSale;
    }

    // Negating the date comparison puts newer validFrom values first. Equal timestamps fall back
    // to ascending guid, so prices made at the same moment still get an order.
    @Override
    public int compareTo(CatalogProductPrice other) {
        int compare = getValidFrom().compareTo(other.getValidFrom());
        if (compare != 0) {
            return -compare;
        }
        return getGuid().compareTo(other.getGuid());
    }

    public boolean isDefined() {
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
