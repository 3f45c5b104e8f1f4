/*
 * Holds a flat view of a catalog product for listing: identifying texts, tax type, product type
 * name, and an optional category and fallback gross price. Gross prices per price list are kept in
 * a map ordered by descending priority. The active gross price is the first entry whose list is
 * currently active, or else the fallback. Net prices are derived from that gross price with the
 * summary's own tax type, and getDataObject reloads the full product by id from a session.
 */
package si.quasara.blagajna.product.catalog.data;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.common.DataSummary;
import si.quasara.common.util.PriceUtils;

public class CatalogProductSummary implements DataSummary<CatalogProduct> {

    private long id;
    private String categoryName;
    private String name;
    private String code;
    private String barcode;
    private TaxType taxType;
    private String productTypeName;
    private Money grossPrice;
    /**
     * Higher priority sorts first and ties are broken by ascending id; with priorities 5 and 1,
     * the priority-5 list comes first. Two lists with the same priority and id are one key, so
     * adding the second replaces the first's price.
     */
    private SortedMap<PriceList, Money> grossPrices = new TreeMap<PriceList, Money>(new Comparator<PriceList>() {
        @Override
        public int compare(PriceList o1, PriceList o2) {
            int compare1 = o2.getPriority().compareTo(o1.getPriority());
            if (compare1 == 0) {
                return o1.getId().compareTo(o2.getId());
            }
            return compare1;
        }
    });

    /**
     * Copies fields from the product and its product type. The category name and the fallback
     * gross price stay null.
     */
    public CatalogProductSummary(CatalogProduct catalogProduct) {
        this(
                catalogProduct.getId(),
                catalogProduct.getName(),
                catalogProduct.getCode(),
                catalogProduct.getProductType().getBarcode(), catalogProduct.getTaxType(),
                catalogProduct.getProductType().getName()
        );
    }

    public CatalogProductSummary(long id, String name, String code, String barcode) {
        this(id, name, code, barcode, null, "");
    }

    public CatalogProductSummary(long id, String name, String code, String barcode, TaxType taxType, String productTypeName) {
        this(id, name, code, barcode, taxType, productTypeName, null);
    }

    public CatalogProductSummary(long id, String name, String code, String barcode, TaxType taxType, String productTypeName, String categoryName) {
        this(id, name, code, barcode, taxType, productTypeName, null, categoryName);
    }

    public CatalogProductSummary(long id, String name, String code, String barcode, TaxType taxType, String productTypeName, Money grossPrice, String categoryName) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.barcode = barcode;
        this.taxType = taxType;
        this.grossPrice = grossPrice;
        this.productTypeName = productTypeName;
        this.categoryName = categoryName;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getCategoryName() {
        return categoryName;
    }

    @Override
    public CatalogProduct getDataObject(Session session) {
        assert session != null : "session should not be null";
        // Loads by primary key with Session.get, which returns null when no row has this id.
        return (CatalogProduct)session.get(CatalogProduct.class, id);
    }

    public Class<CatalogProduct> getDataClass() {
        return CatalogProduct.class;
    }

    @Override
    public void update(CatalogProduct catalogProduct) {
    }

    public TaxType getTaxType() {
        return taxType;
    }

    public Money getActiveNetPrice() {
        // Uses the summary's own tax type, not one tied to the winning price list.
        return PriceUtils.convertToNet(getActiveGrossPrice(), getTaxType());
    }

    public Money getRoundedActiveNetPrice() {
        Money money = getActiveNetPrice();
        // Only a non-null result is rounded; a null net price is passed back as null.
        return money == null ? null : money.round();
    }

    /**
     * The first enabled list whose rules hold wins, in priority order. Returns the constructor's
     * gross price (null if none) if no list is active. A fresh RuleContext is built on every call.
     */
    public Money getActiveGrossPrice() {
        RuleContext ruleContext = new RuleContext();
        for (Map.Entry<PriceList, Money> entry : grossPrices.entrySet()) {
            PriceList priceList = entry.getKey();
            if (priceList.isActive(ruleContext)) {
                return entry.getValue();
            }
        }
        return grossPrice;
    }

    public void addGrossPrice(PriceList priceList, Money grossPrice) {
        // A null key is rejected explicitly because the map's comparator would dereference it.
        if (priceList == null) {
            throw new NullPointerException("priceList should not be null!");
        }
        grossPrices.put(priceList, grossPrice);
    }

    public SortedMap<PriceList, Money> getGrossPrices() {
        // Returns the live map, so changes made by callers affect getActiveGrossPrice.
        return grossPrices;
    }

    protected void setGrossPrices(SortedMap<PriceList, Money> grossPrices) {
        // After this call, the replacement map's own ordering decides which list wins in
        // getActiveGrossPrice.
        this.grossPrices = grossPrices;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

}
