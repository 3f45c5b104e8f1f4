/*
 * Builds a tree of product type templates from an XML product library and later creates or updates
 * database ProductTypes from it. Each template reads its simple fields from child tags, then its
 * quantity attribute. It then recursively parses nested ProductTypes/ProductType elements with
 * itself as parent, and CatalogProducts/CatalogProduct elements into CatalogProductTemplates.
 * Callers either link existing types through setProductType, which also keeps matched in step, or
 * call createMissingProductTypes, which creates the ancestors first so that a child's bill of
 * material can reference the parent's type. updateProductTypeFields and matchCatalogProducts then
 * work on types that are already linked.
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
 * Templates sort by name. parentTemplate is null only for root templates.
 */
@SuppressWarnings("ALL")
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
     * Read from the quantity attribute of the template element. It becomes the line quantity when
     * an included-product-types bill of material is created.
     */
    private BigDecimal quantityForInventoryKeeping;

    private ProductType productType;
    private ProductTypeTemplate parentTemplate;
    /**
     * Child templates from nested ProductTypes/ProductType elements, each with this template as
     * parent.
     */
    private List<ProductTypeTemplate> productTypeTemplates = new ArrayList<>();
    private List<CatalogProductTemplate> catalogProductTemplates = new ArrayList<>();
    /**
     * True exactly when productType is non-null, because only setProductType changes it.
     */
    private boolean matched;
    private Date measurementDate;

    public ProductTypeTemplate(Element element) {
        this(element, null);
    }

    /**
     * Simple fields are read before the children are built, so each child's parentTemplate already
     * has its name and other values filled in.
     */
    public ProductTypeTemplate(Element element, ProductTypeTemplate parentTemplate) {
        this.parentTemplate = parentTemplate;

        for (Object o : element.elements()) {
            Element child = (Element) o;
            initFieldFromElement(child);
        }

        parseQuantity(element);
        parseProductTypes(element);
        parseCatalogProducts(element);
    }

    /**
     * Returns null when the currency attribute is missing or empty, or when the element text is
     * not a number. An unknown currency code throws a BusinessException. For example, text "2.50"
     * with a known currency code gives Money of 2.50 in that currency.
     */
    static Money parseMoney(Element element) {
        Money money = null;
        Attribute attribute = element.attribute("currency");
        if (attribute != null) {
            String currencyCode = attribute.getValue();
            if (currencyCode.length() > 0) {
                Currency currency = Currency.getCurrencyByCode(currencyCode);
                if(currency == null)    {
                    throw new BusinessException(I18n.i18n(
                            "ProductLibraryForm.CurrencyNotFound",
                            "Currency with code '{0}' does not exist!",
                            new Object[]{currencyCode}
                    ));
                }
                try {
                    money = new Money(new BigDecimal(element.getText()), currency);
                } catch (NumberFormatException e) {
                    //ignore
                }
            }
        }
        return money;
    }

    /**
     * An attribute that is missing or not a number leaves quantityForInventoryKeeping null.
     */
    private void parseQuantity(Element element) {
        try {
            Attribute attribute = element.attribute("quantity");
            if (attribute != null) {
                quantityForInventoryKeeping = new BigDecimal(attribute.getValue());
            }
        } catch (NumberFormatException e) {
            //ignore
        }
    }

    private void parseCatalogProducts(Element element) {
        // The relative path matches only the direct CatalogProducts/CatalogProduct children of
        // this element. Deeper ones are picked up by the child template that owns them.
        for (Element catalogProductElement : (List<Element>)element.selectNodes("CatalogProducts/CatalogProduct")) {
            catalogProductTemplates.add(new CatalogProductTemplate(this, catalogProductElement));
        }
    }

    private void parseProductTypes(Element element) {
        // Each child constructor recurses in turn, so the whole subtree is built by the root
        // constructor.
        for (Element productTypeElement : (List<Element>)element.selectNodes("ProductTypes/ProductType")) {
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
            // An unknown type text falls back to PRODUCT. A missing type tag leaves the type null.
            try {
                type = ProductTypeType.valueOf(child.getStringValue());
            } catch (IllegalArgumentException ex) {
                type = ProductTypeType.PRODUCT;
            }
        } else if ("inventoryKeepingMethod".equals(elementName)) {
            // Unlike type, an unknown value here throws IllegalArgumentException out of the
            // constructor.
            inventoryKeepingMethod = InventoryKeepingMethod.valueOf(child.getStringValue());
        } else if("includedInInventoryRevision".equals(elementName))   {
            includedInInventoryRevision = Boolean.parseBoolean(child.getStringValue());
        } else if("isInventoryByWeighing".equals(elementName))  {
            isInventoryByWeighing = Boolean.parseBoolean(child.getStringValue());
        } else if ("metric".equals(elementName)) {
            // The raw code is kept even when the lookup finds nothing, so that the missing-metric
            // error in createProductType can show it.
            metricCode = child.getStringValue();
            metric = ProductLibraryForm.findMetric(metricCode);
        } else if ("inputTaxType".equals(elementName)) {
            try {
                inputTaxType = ProductLibraryForm.findTaxType(new BigDecimal(child.getStringValue()));
            } catch (NumberFormatException e) {
                //ignore
            }
        } else if ("barcode".equals(elementName)) {
           // An empty barcode becomes null.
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
            } catch (NumberFormatException e) {
                //Ignore
            }
        } else if ("packagingWeight".equals(elementName)) {
            try {
                packagingWeight = new BigDecimal(child.getStringValue());
            } catch (NumberFormatException e) {
                //Ignore
            }
        } else if ("quantityDecimal".equals(elementName)) {
            quantityDecimal = Boolean.parseBoolean(child.getStringValue());
        } else if("current".equals(elementName))    {
            current = Boolean.parseBoolean(child.getStringValue());
        } else if("measurementDate".equals(elementName))  {
            try {
                // Text that does not match the shared date format leaves measurementDate null.
                measurementDate = ProductLibraryUtils.dateFormat.parse(child.getStringValue());
            } catch (ParseException e) {
                //Ignore
            }
        }
    }

    @Override
    public String toString() {
        // For example, name "Milk", barcode "123" and description "1l" give "Milk (123)  - 1l".
        // The measurement date is added in brackets only for a hardcoded current user.
        return name
                + (barcode != null && barcode.length() > 0 ? " (" + barcode + ") " : "")
                + (description != null && description.length() > 0 ? " - " + description : "")
                + (User.currentUser().isHardcoded() && measurementDate != null ? " [" +
                    si.quasara.common.i18n.I18n.i18n(measurementDate, DateFormatKey.SHORT_DATE) + "]" : "");
    }

    @Override
    public String toLocalizedString() {
        return toString();
    }

    public ProductType getProductType() {
        return productType;
    }

    /**
     * Keeps matched in step: linking a type sets it, and passing null clears it.
     */
    public void setProductType(ProductType productType) {
        this.productType = productType;
        this.matched = productType != null;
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
        if (o == null) {
            return -1;
        } else if (!(o instanceof ProductTypeTemplate)) {
            throw new ClassCastException("Cannot compare ProductTypeTemplate with " + o.getClass().getName());
        } else {
            ProductTypeTemplate template = (ProductTypeTemplate) o;
            return StringUtils.INTERNATIONAL_LEXICAL_COMPARATOR.compare(getName(), template.getName());
        }
    }

    /**
     * Returns how many fields changed, from 0 to 2. Packaging weight goes to this template's own
     * type, while density goes to the parent template's type. Nothing happens when this template
     * is not linked.
     */
    public int updateProductTypeFields()    {
        if(productType == null)   {
            return 0;
        }
        int numberOfUpdatedFields = 0;
        numberOfUpdatedFields += updateProductTypePackagingWeight();
        numberOfUpdatedFields += updateParentProductTypeDensity();
        return numberOfUpdatedFields;
    }

    private int updateParentProductTypeDensity() {
        ProductTypeTemplate stockTemplate = getParentTemplate();
        if (stockTemplate == null) {
            return 0;
        }
        return stockTemplate.updateProductTypeDensity();
    }

    /**
     * Only a non-null density that differs from the type's value is copied. The method returns 1
     * when it wrote a value.
     */
    private int updateProductTypeDensity() {
        if(productType == null)   {
            return 0;
        }
        if (getDensity() != null && ObjectUtils.isDifferent(getDensity(), productType.getDensity())) {
            productType.setDensity(getDensity());
            return 1;
        }
        return 0;
    }

    /**
     * Dereferences productType without a check. Its only caller, updateProductTypeFields, has
     * already returned when productType is null.
     */
    private int updateProductTypePackagingWeight() {
        if (getPackagingWeight() != null
                && ObjectUtils.isDifferent(getPackagingWeight(), productType.getPackagingWeight())) {
            productType.setPackagingWeight(getPackagingWeight());
            return 1;
        }
        return 0;
    }

    /**
     * Requires a linked productType. With exactly one non-deleted catalog product and one
     * template, the two are paired regardless of catalog or name. Otherwise each non-deleted
     * product in the given catalog goes to the first template with an equal name. Two products
     * with the same name therefore both go to that one template, and the later product replaces
     * the earlier.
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
     * Returns an empty set when this template is already linked. Otherwise the parent chain is
     * handled first, and the parent receives parentNameOverride as its name override and null for
     * its own parent. The set therefore lists ancestors before this template's type. For a root,
     * child and grandchild, the root's type is created first.
     */
    public LinkedHashSet<ProductType> createMissingProductTypes(Session session, boolean useBarcodes, boolean useVirtualAsPurchase,
                                                                String nameOverride, String parentNameOverride,
                                                                ProductTypeGroup productTypeGroup) {
        if (getProductType() != null) {
            return new LinkedHashSet<ProductType>();
        }
        LinkedHashSet<ProductType> productTypes = new LinkedHashSet<>();
        if (getParentTemplate() != null) {
            productTypes.addAll(getParentTemplate().createMissingProductTypes(
                    session, useBarcodes, useVirtualAsPurchase, parentNameOverride, null, productTypeGroup));
        }
        ProductType productType = createProductType(
                session, useBarcodes, useVirtualAsPurchase, nameOverride, productTypeGroup);
        if (productType != null) {
            productTypes.add(productType);
        }
        return productTypes;
    }

    /**
     * Returns null without creating anything in three cases. The first is a purchase-only
     * included-types template when useVirtualAsPurchase is set. The second is a template that is
     * neither sold, bought nor inventoried. The third is a virtual template whose name already
     * exists, which is linked to that type instead. inventoryKeepingMethod must have been read,
     * because these checks dereference it.
     */
    private ProductType createProductType(Session session, boolean useBarcodes, boolean useVirtualAsPurchase,
                                          String nameOverride, ProductTypeGroup productTypeGroup) {
        if (useVirtualAsPurchase
                && isPurchasing()
                && !isSelling()
                && getInventoryKeepingMethod().equals(InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES)) {
            return null;
        }
        if (!isPurchasing()
                && !isSelling()
                && getInventoryKeepingMethod().equals(InventoryKeepingMethod.NO_INVENTORY)) {
            return null;
        }
        // The metric is checked only after the two skip cases, so a skipped template never needs
        // one.
        if (getMetric() == null) {
            throw new BusinessException(I18n.i18n(
                    "ProductLibraryForm.CannotFindMetric",
                    "Cannot find metric with the code '{0}'\nPlease add one to continue",
                    new Object[]{getMetricCode()}
            ));
        }
        if (isVirtual()) {
            ProductType existingProductType = findProductType(session, getName());
            if (existingProductType != null) {
                setProductType(existingProductType);
                return null;
            }
        }
        if(shouldValidateProductTypeGroup()) {
            ExternalInvoicingValidator.validateProductTypeGroup(productTypeGroup, getName());
        }
        // A null or empty override falls back to the template's name.
        String name = nameOverride != null && !nameOverride.isEmpty() ? nameOverride : getName();
        ProductType productType = new ProductType(getType(), getCode(), name,
                    getDescription(), getMetric(), useBarcodes ? getBarcode() : null, getInputTaxType());
        productType.setSelling(isSelling());
        // A virtual template is marked as purchasing when useVirtualAsPurchase is set, even though
        // its own flag is false.
        productType.setPurchasing(useVirtualAsPurchase && isVirtual() || isPurchasing());
        productType.setSalesValue(getSalesValue());
        productType.setInventoryByWeighing(isInventoryByWeighing());
        productType.setPackagingWeight(getPackagingWeight());
        productType.setDensity(getDensity());
        productType.setCurrent(isCurrent());
        if(productTypeGroup != null) {
            productType.setProductTypeGroup(productTypeGroup);
        }
        // Inventory by product type gets an empty main bill of material. Included product types
        // get one line of the parent's type with the template quantity. A missing or zero quantity
        // or a missing parent gets no bill of material.
        if (getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
            productType.createAndAddMainBillOfMaterial(getInventoryKeepingMethod());
        } else if (getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES
                && getParentTemplate() != null && getQuantityForInventoryKeeping() != null && BigDecimal.ZERO.compareTo(getQuantityForInventoryKeeping()) != 0) {
            BillOfMaterial billOfMaterial =
                    productType.createAndAddMainBillOfMaterial(getInventoryKeepingMethod());
            // The parent's type comes from the ancestor pass in createMissingProductTypes, or from
            // an earlier link.
            billOfMaterial.addLine(getParentTemplate().getProductType(), getQuantityForInventoryKeeping());
        }
        // Uses the same virtual-as-purchase rule as the purchasing flag.
        productType.setIncludedInInventoryRevision(
                useVirtualAsPurchase && isVirtual() || isIncludedInInventoryRevision());
        // The type is saved before it is linked, so the set returned by createMissingProductTypes
        // holds saved types.
        productType.save(session);
        setProductType(productType);
        return productType;
    }

    /**
     * Returns the first type the DAO finds with that name, or null when there is none.
     */
    private ProductType findProductType(Session session, String name) {
        List<ProductType> products = ProductTypeDAO.getInstance(session).findByName(name);
        boolean found = products != null && products.size() > 0;
        return found ? products.get(0) : null;
    }

    private boolean shouldValidateProductTypeGroup() {
        return Mediator.getInstance().isFidelityInvoicingEnabled()
                || Mediator.getInstance().isProtelInvoicingEnabled();
    }

    /**
     * Virtual means the template is neither sold nor bought but keeps inventory by product type.
     */
    private boolean isVirtual() {
        return !isSelling() && !isPurchasing() && getInventoryKeepingMethod().equals(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
    }

    /**
     * The name prefix test ignores case.
     */
    public boolean isSpecialProduct() {
        return getName().toLowerCase().startsWith("nov artikel");
    }

    /**
     * Looks only one level up, so a grandchild gets its parent's name, not the root's.
     */
    public String getBaseName() {
        return getParentTemplate() == null ? getName() : getParentTemplate().getName();
    }

    @NotNull
    public List<CatalogProductTemplate> getAllCatalogProductTemplates() {
        List<CatalogProductTemplate> templates = new ArrayList<>();
        recursivelyAddAllCatalogProductTemplates(this, templates);
        return templates;
    }

    private static void recursivelyAddAllCatalogProductTemplates(
            ProductTypeTemplate template, List<CatalogProductTemplate> list) {
        list.addAll(template.getCatalogProductTemplates());
        for(ProductTypeTemplate childTemplate : template.getProductTypeTemplates()) {
            recursivelyAddAllCatalogProductTemplates(childTemplate, list);
        }
    }
}
