/*
 * Builds a tree of product type templates from XML: each template reads its own fields from child
 * elements and the quantity attribute, then builds child templates from ProductTypes/ProductType
 * nodes and catalog product templates from CatalogProducts/CatalogProduct nodes, and each child
 * keeps a reference to its parent. Callers then link templates to stored ProductType records
 * through setProductType, which also sets the matched flag. Unmatched templates can be turned into
 * new product types with createMissingProductTypes, which creates the parent's type before the
 * child's. updateProductTypeFields later copies packaging weight and the parent's density into
 * linked records and counts the changes.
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
 * Templates sort by name, and toString gives the label shown for a template.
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
     * Read from the template element's quantity attribute rather than from a child element. It
     * becomes the bill-of-material amount against the parent's product type, and selling templates
     * are matched on it.
     */
    private BigDecimal quantityForInventoryKeeping;

    private ProductType productType; // populated when the template is matched
    private ProductTypeTemplate parentTemplate;
    private List<ProductTypeTemplate> productTypeTemplates = new ArrayList<>();
    private List<CatalogProductTemplate> catalogProductTemplates = new ArrayList<>();
    /**
     * Kept equal to productType != null, but only setProductType updates it.
     */
    private boolean matched;
    private Date measurementDate;

    public ProductTypeTemplate(Element productTypeTemplateElement) {
        this(productTypeTemplateElement, null);
    }

    /**
     * The parent reference is set before the children are parsed, so each child built below can
     * reach this template. Element names that initFieldFromElement does not recognise are skipped.
     */
    public ProductTypeTemplate(Element productTypeTemplateElement, ProductTypeTemplate parent) {
        this.parentTemplate = parent;
        for (Object e : productTypeTemplateElement.elements()) {
            Element element = (Element) e;
            initFieldFromElement(element);
        }
        parseQuantity(productTypeTemplateElement);
        parseProductTypes(productTypeTemplateElement);
        parseCatalogProducts(productTypeTemplateElement);
    }

    /**
     * Returns null when the currency attribute is missing or empty, or when the text is not a
     * number. A known currency with text "abc" gives null. It throws BusinessException only when a
     * non-empty currency code matches no Currency.
     */
    static Money parseMoney(Element element) {
        Money money = null;
        Attribute currencyAttribute = element.attribute("currency");
        if (currencyAttribute != null) {
            String currencyCode = currencyAttribute.getValue();
            if (currencyCode.length() > 0) {
                Currency currency = Currency.getCurrencyByCode(currencyCode);
                if (currency == null) {
                    throw new BusinessException(I18n.i18n("ProductLibraryForm.CurrencyNotFound", "Currency with code '{0}' does not exist!", new Object[]{currencyCode}));
                } else {
                    try {
                        money = new Money(new BigDecimal(element.getText()), currency);
                    } catch (NumberFormatException e) {
                        //ignored
                    }
                }
            }
        }
        return money;
    }

    /**
     * Text that is not a number leaves the field null, and createProductType then adds no
     * bill-of-material line.
     */
    private void parseQuantity(Element productTypeTemplateElement) {
        try {
            Attribute quantity = productTypeTemplateElement.attribute("quantity");
            if (quantity != null) {
                quantityForInventoryKeeping = new BigDecimal(quantity.getValue());
            }
        } catch (NumberFormatException e) {
            //ignored
        }
    }

    private void parseCatalogProducts(Element productTypeTemplateElement) {
        // The path is relative to this element, so catalog products of nested ProductType elements
        // are left to the child templates that parse them.
        for (Element catalogProductElement : (List<Element>) productTypeTemplateElement.selectNodes("CatalogProducts/CatalogProduct")) {
            catalogProductTemplates.add(new CatalogProductTemplate(this, catalogProductElement));
        }
    }

    private void parseProductTypes(Element productTypeTemplateElement) {
        // Each child constructor parses its own children in turn, so the whole tree is built
        // eagerly inside the root constructor.
        for (Element productTypeElement : (List<Element>) productTypeTemplateElement.selectNodes("ProductTypes/ProductType")) {
            productTypeTemplates.add(new ProductTypeTemplate(productTypeElement, this));
        }
    }

    /**
     * Bad values are handled per field. An unknown type falls back to PRODUCT, an unknown
     * inventory method throws, and text that fails number or date parsing leaves that field
     * unchanged.
     */
    private void initFieldFromElement(Element element) {
        String name = element.getName();

        if ("name".equals(name)) {
            this.name = element.getStringValue();
        } else if ("description".equals(name)) {
            this.description = element.getStringValue();
        } else if ("code".equals(name)) {
            this.code = element.getStringValue();
        } else if ("type".equals(name)) {
            try {
                // For example, a type value that is not a ProductTypeType constant name gives
                // PRODUCT.
                this.type = ProductTypeType.valueOf(element.getStringValue());
            } catch (IllegalArgumentException e) {
                this.type = ProductTypeType.PRODUCT;
            }
        } else if ("inventoryKeepingMethod".equals(name)) {
            // Unlike type there is no fallback here, so an unknown name throws
            // IllegalArgumentException out of the constructor.
            this.inventoryKeepingMethod = InventoryKeepingMethod.valueOf(element.getStringValue());
        } else if ("includedInInventoryRevision".equals(name)) {
            this.includedInInventoryRevision = Boolean.parseBoolean(element.getStringValue());
        } else if ("isInventoryByWeighing".equals(name)) {
            this.isInventoryByWeighing = Boolean.parseBoolean(element.getStringValue());
        } else if ("metric".equals(name)) {
            // The raw code is kept so that createProductType can name it in its error when metric
            // is null.
            this.metricCode = element.getStringValue();
            metric = ProductLibraryForm.findMetric(metricCode);
        } else if ("inputTaxType".equals(name)) {
            try {
                // The text is parsed as a BigDecimal before the tax type lookup. Text that is not
                // a number leaves inputTaxType null.
                this.inputTaxType = ProductLibraryForm.findTaxType(new BigDecimal(element.getStringValue()));
            } catch (NumberFormatException e) {
                //ignored
            }
        } else if ("barcode".equals(name)) {
            this.barcode = StringUtils.nullIfEmpty(element.getStringValue());
        } else if ("salesValue".equals(name)) {
            this.salesValue = parseMoney(element);
        } else if ("selling".equals(name)) {
            this.selling = Boolean.parseBoolean(element.getStringValue());
        } else if ("purchasing".equals(name)) {
            this.purchasing = Boolean.parseBoolean(element.getStringValue());
        } else if ("density".equals(name)) {
            try {
                density = new BigDecimal(element.getStringValue());
            } catch (NumberFormatException e) {
                //ignored
            }
        } else if ("packagingWeight".equals(name)) {
            try {
                packagingWeight = new BigDecimal(element.getStringValue());
            } catch (NumberFormatException e) {
                //ignored
            }
        } else if ("quantityDecimal".equals(name)) {
            this.quantityDecimal = Boolean.parseBoolean(element.getStringValue());
        } else if ("current".equals(name)) {
            this.current = Boolean.parseBoolean(element.getStringValue());
        } else if ("measurementDate".equals(name)) {
            try {
                // A date that cannot be parsed leaves measurementDate null, which also drops the
                // date suffix from toString.
                measurementDate = ProductLibraryUtils.dateFormat.parse(element.getStringValue());
            } catch (ParseException e) {
                // ignored
            }
        }
    }

    @Override
    public String toString() {
        // Each part is added only when its value is present. Name "Milk", barcode "123" and
        // description "1L" give "Milk (123)  - 1L", with two spaces, because the barcode part ends
        // in a space and the description part starts with one. The bracketed short date is added
        // only for a hardcoded current user when a measurement date was parsed.
        return name
                + (barcode != null && barcode.length() > 0 ? " (" + barcode + ") " : "")
                + (description != null && description.length() > 0 ? " - " + description : "")
                + (User.currentUser().isHardcoded() && measurementDate != null ? " [" + si.quasara.common.i18n.I18n.i18n(measurementDate, DateFormatKey.SHORT_DATE) + "]" : "");
    }

    @Override
    public String toLocalizedString() {
        return this.toString();
    }

    public ProductType getProductType() {
        return productType;
    }

    /**
     * Passing null clears the link and resets matched to false.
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

    public String getBarcode() {
        return barcode;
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

    @Override
    public int compareTo(Object o) {
        // A null argument sorts after this template. Names are compared with the international
        // lexical comparator.
        if (o == null) return -1;
        if (!(o instanceof ProductTypeTemplate))
            throw new ClassCastException("Cannot compare ProductTypeTemplate with " + o.getClass().getName());
        ProductTypeTemplate c = (ProductTypeTemplate) o;
        return StringUtils.INTERNATIONAL_LEXICAL_COMPARATOR.compare(this.getName(), c.getName());
    }

    /**
     * Returns 0 to 2. Packaging weight goes into this template's own product type, while density
     * goes into the parent template's product type. An unmatched template returns 0 and leaves the
     * parent untouched.
     */
    public int updateProductTypeFields() {
        if (productType == null) return 0;
        int numberOfUpdatedFields = 0;

        numberOfUpdatedFields += updateProductTypePackagingWeight();
        numberOfUpdatedFields += updateParentProductTypeDensity();

        return numberOfUpdatedFields;
    }

    private int updateParentProductTypeDensity() {
        ProductTypeTemplate stockTemplate = getParentTemplate();
        if (stockTemplate == null) return 0;
        return stockTemplate.updateProductTypeDensity();
    }

    private int updateProductTypeDensity() {

        // The parent may itself be unmatched.
        if(productType == null) return 0;
        // Only a non-null template density that differs from the stored one is written. A null
        // template value never clears the stored density.
        if (getDensity() != null && ObjectUtils.isDifferent(getDensity(), productType.getDensity())) {
            productType.setDensity(getDensity());
            return 1;
        }

        return 0;
    }

    private int updateProductTypePackagingWeight() {
        // productType has already been checked for null by updateProductTypeFields, the only
        // caller.
        if (getPackagingWeight() != null && ObjectUtils.isDifferent(getPackagingWeight(), productType.getPackagingWeight())) {
            productType.setPackagingWeight(getPackagingWeight());
            return 1;
        }

        return 0;
    }

    /**
     * Requires getProductType() to be non-null. With exactly one non-deleted catalog product and
     * one template, the two are paired whatever their name or catalog. Otherwise pairing is by
     * equal name and only for products in the given catalog, and templates left unpaired keep
     * their earlier value. For example, templates "A" and "B" against product A in this catalog
     * and product B in another pair only A.
     */
    public void matchCatalogProducts(Catalog catalog) {
        ProductType productType = getProductType();
        List<CatalogProduct> catalogProducts = productType.getNotDeletedCatalogProducts();

        List<CatalogProductTemplate> catalogProductTemplates = getCatalogProductTemplates();

        if (catalogProducts.size() == 1 && catalogProductTemplates.size() == 1) {
            catalogProductTemplates.get(0).setCatalogProduct(catalogProducts.iterator().next());
        } else {
            for (CatalogProduct catalogProduct : catalogProducts) {
                if (!catalogProduct.isDeleted() && catalogProduct.getCatalog().equals(catalog)) {
                    for (CatalogProductTemplate catalogProductTemplate : catalogProductTemplates) {
                        // The first template with the same name takes the product. The break stops
                        // a second template with that name from being paired to it too.
                        if (catalogProductTemplate.getName().equals(catalogProduct.getName())) {
                            catalogProductTemplate.setCatalogProduct(catalogProduct);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the product types created, in creation order with parent types first. It returns an
     * empty set when this template is already linked. The parent is created first because the
     * bill-of-material line built in createProductType points at the parent's product type.
     * overriddenParentName becomes the parent's name, and the parent gets null as its own parent
     * override.
     */
    public LinkedHashSet<ProductType> createMissingProductTypes(Session session, boolean useBarcodes, boolean useVirtualAsPurchase, String overriddenName, String overriddenParentName,
                                                          ProductTypeGroup productTypeGroup) {

        if (getProductType() != null) return new LinkedHashSet<>();

        LinkedHashSet<ProductType> productTypes = new LinkedHashSet<>();

        if (getParentTemplate() != null) {
            productTypes.addAll(getParentTemplate().createMissingProductTypes(session, useBarcodes, useVirtualAsPurchase, overriddenParentName, null, productTypeGroup));
        }
        // A null result means creation was skipped, or that an existing virtual type was reused.
        ProductType productType = createProductType(session, useBarcodes, useVirtualAsPurchase, overriddenName, productTypeGroup);
        if (productType != null) {
            productTypes.add(productType);
        }

        return productTypes;
    }

    private ProductType createProductType(Session session, boolean useBarcodes, boolean useVirtualAsPurchase, String overriddenName,
                                          ProductTypeGroup productTypeGroup) {
        // Two cases save nothing and return null. The first is a purchase-only template kept
        // through included types when useVirtualAsPurchase is set. The second is a template
        // neither sold nor bought that keeps no inventory.
        if (useVirtualAsPurchase && isPurchasing() && !isSelling() &&
                getInventoryKeepingMethod().equals(InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES)) {
            return null;
        } else if (!isPurchasing() && !isSelling() && getInventoryKeepingMethod().equals(InventoryKeepingMethod.NO_INVENTORY)) {
            return null;
        }

        // This check runs after the skip cases, so skipped templates never need a resolvable
        // metric.
        if (getMetric() == null) {
            throw new BusinessException(I18n.i18n("ProductLibraryForm.CannotFindMetric",
                    "Cannot find metric with the code '{0}'\nPlease add one to continue", new Object[]{getMetricCode()}));
        }

        // A virtual template reuses the first stored product type with the same name. It returns
        // null so the type is not reported as created, but the template is still marked matched.
        if (isVirtual()) {
            ProductType existingProductType = findProductType(session, getName());
            if (existingProductType != null) {
                setProductType(existingProductType);
                return null;
            }
        }

        // Runs only when one of the two external invoicing modes reported by Mediator is enabled.
        if (shouldValidateProductTypeGroup()) {
            ExternalInvoicingValidator.validateProductTypeGroup(productTypeGroup, getName());
        }

        // An empty override is treated like null, so the template name is used.
        String name = overriddenName == null || overriddenName.isEmpty() ? getName() : overriddenName;

        // The barcode is passed only when useBarcodes is set.
        ProductType productType = new ProductType(getType(), getCode(), name, getDescription(), getMetric(), useBarcodes ? getBarcode() : null, getInputTaxType());

        productType.setSelling(isSelling());
        // With useVirtualAsPurchase, virtual templates are also marked as purchased.
        productType.setPurchasing(useVirtualAsPurchase && isVirtual() || isPurchasing());
        productType.setSalesValue(getSalesValue());
        productType.setInventoryByWeighing(isInventoryByWeighing());
        productType.setPackagingWeight(getPackagingWeight());
        productType.setDensity(getDensity());
        productType.setQuantityDecimal(isQuantityDecimal());
        productType.setCurrent(isCurrent());
        productType.setQuantitySetAtSale(isQuantitySetAtSale());
        if (productTypeGroup != null) {
            productType.setProductTypeGroup(productTypeGroup);
        }

        // Inventory by own type gets a main bill of material with no lines. Inventory by included
        // types gets one line pointing at the parent's product type, but only when there is a
        // parent and a non-zero quantity. Quantity 0.5 gives the line (parent type, 0.5), while 0
        // or a missing quantity gives no bill of material at all.
        if (getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
            productType.createAndAddMainBillOfMaterial(getInventoryKeepingMethod());
        } else if (getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES &&
                getParentTemplate() != null && getQuantityForInventoryKeeping() != null &&
                BigDecimal.ZERO.compareTo(getQuantityForInventoryKeeping()) != 0) {
            BillOfMaterial billOfMaterial = productType.createAndAddMainBillOfMaterial(getInventoryKeepingMethod());
            billOfMaterial.addLine(getParentTemplate().getProductType(), getQuantityForInventoryKeeping());
        }
        // The same rule as purchasing: with useVirtualAsPurchase, virtual templates are always
        // included in inventory revision.
        productType.setIncludedInInventoryRevision(useVirtualAsPurchase && isVirtual() || isIncludedInInventoryRevision());
        // The link is set only after saving, so the template counts as matched only once its type
        // is persisted.
        productType.save(session);
        setProductType(productType);

        return productType;
    }

    private ProductType findProductType(Session session, String name) {
        List<ProductType> products = ProductTypeDAO.getInstance(session).findByName(name);
        // When several types share the name, the first one the DAO returns is used.
        boolean found = products != null && products.size() > 0;

        return found ? products.get(0) : null;
    }

    private boolean shouldValidateProductTypeGroup() {
        return Mediator.getInstance().isFidelityInvoicingEnabled()
                || Mediator.getInstance().isProtelInvoicingEnabled();
    }

    private boolean isVirtual() {
        // Virtual means neither sold nor bought, with inventory kept by its own product type.
        return !isSelling() && !isPurchasing() && getInventoryKeepingMethod().equals(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
    }

    public boolean isSpecialProduct() {
        // The name is lowercased before the fixed prefix is compared, so the test ignores case.
        return getName().toLowerCase().startsWith("nov artikel");
    }

    public String getBaseName() {
        // A root template gives its own name; a child template gives its parent's name.
        return getParentTemplate() == null ? getName(): getParentTemplate().getName();
    }

    @NotNull
    public List<CatalogProductTemplate> getAllCatalogProductTemplates() {
        List<CatalogProductTemplate> templates = new ArrayList<>();
        recursivelyAddAllCatalogProductTemplates(this, templates);
        return templates;
    }

    private static void recursivelyAddAllCatalogProductTemplates(ProductTypeTemplate template, List<CatalogProductTemplate> list) {
        list.addAll(template.getCatalogProductTemplates());
        for (ProductTypeTemplate childTemplate : template.getProductTypeTemplates()) {
            recursivelyAddAllCatalogProductTemplates(childTemplate, list);
        }
    }
}
