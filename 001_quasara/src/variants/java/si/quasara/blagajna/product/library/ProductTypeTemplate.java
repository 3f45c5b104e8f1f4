/*
 * Holds one product definition read from a product library XML element, plus the nested product
 * definitions and catalog product definitions below it, forming a tree linked by parent
 * references. The constructor reads known child elements into fields, then the quantity attribute,
 * then recursively builds child templates and catalog product templates. A matcher attaches
 * existing products through setProductType, which also keeps the matched flag;
 * createMissingProductTypes then creates and saves products for unmatched templates, parents
 * before children, so a bill of material can point at the parent's product.
 * updateProductTypeFields copies packaging weight and density onto matched products and counts the
 * changes.
 */
package si.quasara.blagajna.product.library;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.ExternalInvoicingValidator;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.ProductLibraryUtils;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * Ordered by name with an international lexical comparator and then by barcode, as compareTo
 * shows.
 */
public class ProductTypeTemplate implements Localized, Comparable {

    private String name;
    private String description;
    private String code;
    private ProductTypeType type;
    private InventoryKeepingMethod inventoryKeepingMethod;
    private boolean includedInInventoryRevision;
    private boolean isInventoryByWeighing;
    private Metric metric;
    /**
     * Raw metric code, kept so the creation error can name it when no metric was found for it.
     */
    private String metricCode;
    private TaxType inputTaxType;
    private String barcode;
    private Money salesValue;
    private boolean selling;
    private boolean purchasing;
    private BigDecimal density;
    private BigDecimal packagingWeight;
    private boolean quantityDecimal;
    private boolean current;
    private boolean quantitySetAtSale;
    /**
     * Amount of the parent's product contained in this one, read from the quantity attribute; used
     * both to match existing selling products and as the bill-of-material line amount.
     */
    private BigDecimal quantityForInventoryKeeping;
    private ProductType productType;
    /**
     * Null for a top-level template; otherwise the stock template that nested purchasing and
     * selling templates hang under.
     */
    private ProductTypeTemplate parentTemplate;
    private List<ProductTypeTemplate> productTypeTemplates = new ArrayList<>();
    private List<CatalogProductTemplate> catalogProductTemplates = new ArrayList<>();
    /**
     * True exactly when productType is non-null, because setProductType is the only place either
     * field changes.
     */
    private boolean matched;
    private Date measurementDate;

    /**
     * Builds a top-level template with no parent.
     */
    public ProductTypeTemplate(Element element) {
        this(element, null);
    }

    public ProductTypeTemplate(Element element, ProductTypeTemplate parentTemplate) {
        this.parentTemplate = parentTemplate;
        // Each child element sets at most one field; unknown element names are ignored and a
        // repeated element overwrites the earlier value.
        for (Object o : element.elements()) {
            Element child = (Element) o;
            initFieldFromElement(child);
        }
        // Fields are read before children are built, so each child template is constructed with a
        // fully read parent.
        parseQuantity(element);
        parseProductTypes(element);
        parseCatalogProducts(element);
    }

    /**
     * Returns null when the currency attribute is missing or empty, or when the text is not a
     * number; a non-empty code with no matching currency throws a BusinessException. For example,
     * an element with currency EUR and text 2.50 gives 2.50 in that currency if such a currency
     * exists.
     */
    static Money parseMoney(Element element) {
        Money money = null;
        Attribute attribute = element.attribute("currency");
        if (attribute != null) {
            String currencyCode = attribute.getValue();
            if (currencyCode.length() > 0) {
                Currency currency = Currency.getCurrencyByCode(currencyCode);
                if (currency == null) {
                    throw new BusinessException(I18n.i18n("ProductLibraryForm.CurrencyNotFound", "Currency with code '{0}' does not exist!",
                            new Object[]{currencyCode}));
                }
                try {
                    money = new Money(new BigDecimal(element.getText()), currency);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return money;
    }

    /**
     * A missing or non-numeric quantity attribute leaves the quantity null, which later stops a
     * bill of material from being created.
     */
    private void parseQuantity(Element element) {
        try {
            Attribute attribute = element.attribute("quantity");
            if (attribute != null) {
                quantityForInventoryKeeping = new BigDecimal(attribute.getValue());
            }
        } catch (NumberFormatException ignore) {
        }
    }

    private void parseCatalogProducts(Element element) {
        // The path is relative to this element, so only direct CatalogProducts children are read,
        // not those of nested product types.
        for (Object catalogProduct : element.selectNodes("CatalogProducts/CatalogProduct")) {
            Element catalogProductElement = (Element) catalogProduct;
            catalogProductTemplates.add(new CatalogProductTemplate(this, catalogProductElement));
        }
    }

    private void parseProductTypes(Element element) {
        // Each nested ProductType element becomes a child template with this one as its parent,
        // recursively down the whole tree.
        for (Object productType : element.selectNodes("ProductTypes/ProductType")) {
            Element productTypeElement = (Element) productType;
            productTypeTemplates.add(new ProductTypeTemplate(productTypeElement, this));
        }
    }

    private void initFieldFromElement(Element child) {
        String elementName = child.getName();
        if ("name".equals(elementName)) {
            name = child.getStringValue();

        } else if ("description".equals(elementName)) {
            description = child.getStringValue();

        } else if ("code".equals(elementName)) {
            code = child.getStringValue();

        } else if ("type".equals(elementName)) {
            // Unknown type names fall back to PRODUCT, whereas an unknown inventoryKeepingMethod
            // value below throws IllegalArgumentException out of the constructor.
            try {
                type = ProductTypeType.valueOf(child.getStringValue());
            } catch (IllegalArgumentException e) {
                type = ProductTypeType.PRODUCT;
            }

        } else if ("inventoryKeepingMethod".equals(elementName)) {
            inventoryKeepingMethod = InventoryKeepingMethod.valueOf(child.getStringValue());

        } else if ("includedInInventoryRevision".equals(elementName)) {
            includedInInventoryRevision = Boolean.parseBoolean(child.getStringValue());

        } else if ("isInventoryByWeighing".equals(elementName)) {
            isInventoryByWeighing = Boolean.parseBoolean(child.getStringValue());

        } else if ("metric".equals(elementName)) {
            metricCode = child.getStringValue();
            // The metric may come back null for an unknown code; createProductType then reports
            // the code kept in metricCode.
            metric = ProductLibraryForm.findMetric(metricCode);

        } else if ("inputTaxType".equals(elementName)) {
            try {
                // The tax type is looked up by its numeric rate; a non-numeric value leaves it
                // null.
                inputTaxType = ProductLibraryForm.findTaxType(new BigDecimal(child.getStringValue()));
            } catch (NumberFormatException ignore) {
            }

        } else if ("barcode".equals(elementName)) {
            // Empty barcodes are stored as null, though getBarcode hands back an empty string.
            barcode = StringUtils.nullIfEmpty(child.getStringValue());

        } else if ("salesValue".equals(elementName)) {
            salesValue = parseMoney(child);
        } else if ("selling".equals(elementName)) {
            selling = Boolean.parseBoolean(child.getStringValue());
        } else if ("purchasing".equals(elementName)) {
            purchasing = Boolean.parseBoolean(child.getStringValue());
        } else if ("density".equals(elementName)) {
            try {
                density = new BigDecimal(child.getStringValue());
            } catch (NumberFormatException ignore) {
            }
        } else if ("packagingWeight".equals(elementName)) {
            try {
                packagingWeight = new BigDecimal(child.getStringValue());
            } catch (NumberFormatException ignore) {
            }
        } else if ("quantityDecimal".equals(elementName)) {
            quantityDecimal = Boolean.parseBoolean(child.getStringValue());
        } else if ("current".equals(elementName)) {
            current = Boolean.parseBoolean(child.getStringValue());
        } else if ("measurementDate".equals(elementName)) {
            try {
                // An unparseable date is ignored and leaves the measurement date null.
                measurementDate = ProductLibraryUtils.dateFormat.parse(child.getStringValue());
            } catch (ParseException ignore) {
            }
        }
    }

    /**
     * Shows barcode and description only when non-empty, and the short measurement date only for
     * the hardcoded user; name Milk, barcode 383 and description 1 L give "Milk (383)  - 1 L".
     */
    @Override
    public String toString() {
        return name +
                ((barcode == null || barcode.length() <= 0) ? "" : " (" + barcode + ") ") +
                ((description == null || description.length() <= 0) ? "" : " - " + description) +
                (!User.currentUser().isHardcoded() || measurementDate == null
                        ? ""
                        : " [" + si.quasara.common.i18n.I18n.i18n(measurementDate, DateFormatKey.SHORT_DATE) + "]");
    }

    @Override
    public String toLocalizedString() {
        return toString();
    }

    public ProductType getProductType() {
        return productType;
    }

    /**
     * Clearing with null resets matched to false, so the template becomes a creation candidate
     * again.
     */
    public void setProductType(ProductType productType) {
        this.productType = productType;
        matched = productType != null;
    }

    public boolean isMatched() {
        return matched;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public ProductTypeType getType() {
        return type;
    }

    public InventoryKeepingMethod getInventoryKeepingMethod() {
        return inventoryKeepingMethod;
    }

    public boolean isIncludedInInventoryRevision() {
        return includedInInventoryRevision;
    }

    public boolean isInventoryByWeighing() {
        return isInventoryByWeighing;
    }

    public Metric getMetric() {
        return metric;
    }

    public String getMetricCode() {
        return metricCode;
    }

    public TaxType getInputTaxType() {
        return inputTaxType;
    }

    /**
     * Never returns null, so compareTo and barcode lookups see an empty string for a missing
     * barcode.
     */
    public String getBarcode() {
        return StringUtils.emptyIfNull(barcode);
    }

    public Money getSalesValue() {
        return salesValue;
    }

    public boolean isSelling() {
        return selling;
    }

    public boolean isPurchasing() {
        return purchasing;
    }

    public BigDecimal getDensity() {
        return density;
    }

    public BigDecimal getPackagingWeight() {
        return packagingWeight;
    }

    public boolean isQuantityDecimal() {
        return quantityDecimal;
    }

    public boolean isCurrent() {
        return current;
    }

    public boolean isQuantitySetAtSale() {
        return quantitySetAtSale;
    }

    public List<CatalogProductTemplate> getCatalogProductTemplates() {
        return catalogProductTemplates;
    }

    public BigDecimal getQuantityForInventoryKeeping() {
        return quantityForInventoryKeeping;
    }

    public ProductTypeTemplate getParentTemplate() {
        return parentTemplate;
    }

    public List<ProductTypeTemplate> getProductTypeTemplates() {
        return productTypeTemplates;
    }

    /**
     * A null argument sorts after this template; names decide first and equal names fall back to
     * ordinary String comparison of barcodes.
     */
    @Override
    public int compareTo(Object o) {
        if (o == null) {
            return -1;
        }
        if (!(o instanceof ProductTypeTemplate)) {
            throw new ClassCastException("Cannot compare ProductTypeTemplate with " + o.getClass().getName());
        }
        ProductTypeTemplate template = (ProductTypeTemplate) o;
        if (!getName().equals(template.getName())) {
            return StringUtils.INTERNATIONAL_LEXICAL_COMPARATOR.compare(getName(), template.getName());
        }
        return getBarcode().compareTo(template.getBarcode());
    }

    /**
     * Returns the number of changed fields, from 0 to 2: this product's packaging weight and the
     * parent product's density; unmatched templates change nothing.
     */
    public int updateProductTypeFields() {
        if (productType == null) {
            return 0;
        }
        int numberOfUpdatedFields = 0;
        numberOfUpdatedFields += updateProductTypePackagingWeight();
        numberOfUpdatedFields += updateParentProductTypeDensity();

        return numberOfUpdatedFields;
    }

    /**
     * Density is written to the stock product, so the parent template's density and product are
     * used, not this template's.
     */
    private int updateParentProductTypeDensity() {
        ProductTypeTemplate stockTemplate = getParentTemplate();
        if (stockTemplate == null) {
            return 0;
        }
        return stockTemplate.updateProductTypeDensity();
    }

    private int updateProductTypeDensity() {
        if (productType == null) {
            return 0;
        }
        // A null density in the template never clears a value the product already has, and an
        // equal value counts as no change.
        if (getDensity() != null) {
            if (ObjectUtils.isDifferent(getDensity(), productType.getDensity())) {
                productType.setDensity(getDensity());
                return 1;
            }
        }
        return 0;
    }

    private int updateProductTypePackagingWeight() {
        // Called only after updateProductTypeFields checked productType for null; a null packaging
        // weight leaves the product unchanged.
        if (getPackagingWeight() != null) {
            if (ObjectUtils.isDifferent(getPackagingWeight(), productType.getPackagingWeight())) {
                productType.setPackagingWeight(getPackagingWeight());
                return 1;
            }
        }
        return 0;
    }

    /**
     * Requires productType to be set. One live catalog product and one catalog template are paired
     * regardless of catalog or name; otherwise each live catalog product of the given catalog goes
     * to the first template with the same name.
     */
    public void matchCatalogProducts(Catalog catalog) {
        ProductType productType = getProductType();
        List<CatalogProduct> catalogProducts = productType.getNotDeletedCatalogProducts();
        List<CatalogProductTemplate> catalogProductTemplates = getCatalogProductTemplates();
        if (catalogProducts.size() == 1 && catalogProductTemplates.size() == 1) {
            catalogProductTemplates.get(0).setCatalogProduct(catalogProducts.iterator().next());
            return;
        }
        for (CatalogProduct catalogProduct : catalogProducts) {
            if (!catalogProduct.isDeleted() && catalogProduct.getCatalog().equals(catalog)) {
                for (CatalogProductTemplate catalogProductTemplate : catalogProductTemplates) {
                    if (catalogProductTemplate.getName().equals(catalogProduct.getName())) {
                        catalogProductTemplate.setCatalogProduct(catalogProduct);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns newly saved products in creation order, parents first; a matched template returns an
     * empty set and stops the upward recursion. The parent gets parentNameOverride as its own
     * override and none for its parent. An unmatched selling template under an unmatched stock
     * template yields the stock product, then the selling product.
     */
    public LinkedHashSet<ProductType> createMissingProductTypes(Session session, boolean useBarcodes, boolean useVirtualAsPurchase,
                                                                String nameOverride, String parentNameOverride,
                                                                ProductTypeGroup productTypeGroup) {

        if (getProductType() != null) {
            return new LinkedHashSet<>();
        }
        LinkedHashSet<ProductType> productTypes = new LinkedHashSet<>();
        if (getParentTemplate() != null) {
            productTypes.addAll(getParentTemplate()
                    .createMissingProductTypes(session, useBarcodes, useVirtualAsPurchase, parentNameOverride, null, productTypeGroup));
        }
        ProductType productType = createProductType(session, useBarcodes, useVirtualAsPurchase, nameOverride, productTypeGroup);
        if (productType != null) {
            productTypes.add(productType);
        }
        return productTypes;
    }


    /**
     * Returns null when no product is needed or an existing one was attached; throws when the
     * metric is unknown.
     */
    private ProductType createProductType(Session session, boolean useBarcodes, boolean useVirtualAsPurchase,
                                          String nameOverride, ProductTypeGroup productTypeGroup) {
        // With virtual-as-purchase, a purchase-only template keeping inventory by included types
        // is skipped, because the virtual stock product is marked purchasing below instead.
        if (useVirtualAsPurchase && isPurchasing() && !isSelling()
                && getInventoryKeepingMethod().equals(InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES)) {
            return null;
        }
        // A template that neither sells nor buys and keeps no inventory needs no product at all.
        if (!isPurchasing() && !isSelling()) {
            if (getInventoryKeepingMethod().equals(InventoryKeepingMethod.NO_INVENTORY)) {
                return null;
            }
        }
        if (getMetric() == null) {
            throw new BusinessException(I18n.i18n("ProductLibraryForm.CannotFindMetric",
                    "Cannot find metric with the code '{0}'\nPlease add one to continue", new Object[]{getMetricCode()}));
        }
        // A virtual template reuses the first product found by name instead of creating a
        // duplicate; it is attached but returned as null, so it is not reported as new.
        if (isVirtual()) { //product with inventory by itself
            ProductType existingProductType = findProductType(session, getName());
            if (existingProductType != null) {
                setProductType(existingProductType);
                return null;
            }
        }

        if (shouldValidateProductTypeGroup()) {
            ExternalInvoicingValidator.validateProductTypeGroup(productTypeGroup, getName());
        }

        // A null or empty override falls back to the template's own name.
        String name = nameOverride == null || nameOverride.isEmpty() ? getName() : nameOverride;
        ProductType productType = new ProductType(getType(),
                getCode(), name, getDescription(), getMetric(), useBarcodes ? getBarcode() : null, getInputTaxType());
        productType.setSelling(isSelling());
        // Evaluates as (useVirtualAsPurchase and virtual) or purchasing, so the virtual stock
        // product takes over the purchasing role of a skipped purchase template.
        productType.setPurchasing(useVirtualAsPurchase && isVirtual() || isPurchasing());
        productType.setSalesValue(getSalesValue());
        productType.setInventoryByWeighing(isInventoryByWeighing());
        productType.setPackagingWeight(getPackagingWeight());
        productType.setDensity(getDensity());
        productType.setCurrent(isCurrent());
        if (productTypeGroup != null) {
            productType.setProductTypeGroup(productTypeGroup);
        }
        // Inventory by product type gets an empty main bill of material. Inventory by included
        // types gets one line pointing to the parent's product type with this template's quantity.
        // A missing quantity or a quantity of zero creates no bill of material at all.
        if (getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
            productType.createAndAddMainBillOfMaterial(getInventoryKeepingMethod());
        } else if (getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES && getParentTemplate() != null) {
            if (getQuantityForInventoryKeeping() != null && BigDecimal.ZERO.compareTo(getQuantityForInventoryKeeping()) != 0) {
                BillOfMaterial billOfMaterial = productType.createAndAddMainBillOfMaterial(getInventoryKeepingMethod());
                // The parent's product comes from the earlier recursive call in
                // createMissingProductTypes, which matched or created it first.
                billOfMaterial.addLine(getParentTemplate().getProductType(), getQuantityForInventoryKeeping());
            }
        }
        productType.setIncludedInInventoryRevision(useVirtualAsPurchase && isVirtual() || isIncludedInInventoryRevision());
        // Saving precedes setProductType, so if saving throws the template stays unmatched.
        productType.save(session);
        setProductType(productType);

        return productType;
    }

    private ProductType findProductType(Session session, String name) {
        List<ProductType> products;
        // Returns the first product with this name, or null when the lookup returns null or an
        // empty list.
        products = ProductTypeDAO.getInstance(session).findByName(name);
        boolean found = products != null && products.size() > 0;
        return found ? products.get(0) : null;
    }

    private boolean shouldValidateProductTypeGroup() {
        // Group validation runs only when either external invoicing integration is switched on.
        return Mediator.getInstance().isFidelityInvoicingEnabled() || Mediator.getInstance().isProtelInvoicingEnabled();
    }

    private boolean isVirtual() {
        // Virtual means neither sold nor purchased yet keeping inventory by its own product type,
        // that is a stock-only product.
        return !isSelling() && !isPurchasing() && getInventoryKeepingMethod().equals(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
    }

    public boolean isSpecialProduct() {
        // Case-insensitive prefix test on the template name.
        return getName().toLowerCase().startsWith("nov artikel");
    }

    public String getBaseName() {
        // The parent's name for nested templates, the template's own name for top-level ones.
        return getParentTemplate() == null ? getName() : getParentTemplate().getName();
    }

    @NotNull
    public List<CatalogProductTemplate> getAllCatalogProductTemplates() {
        // Collects catalog product templates of this template and all descendants in depth-first
        // order: own ones first, then each child subtree in list order.
        List<CatalogProductTemplate> list = new ArrayList<>();
        recursivelyAddAllCatalogProductTemplates(this, list);
        return list;
    }


    private static void recursivelyAddAllCatalogProductTemplates(ProductTypeTemplate template, List<CatalogProductTemplate> list) {
        list.addAll(template.getCatalogProductTemplates());
        for (ProductTypeTemplate childTemplate : template.getProductTypeTemplates()) {
            recursivelyAddAllCatalogProductTemplates(childTemplate, list);
        }
    }

}
