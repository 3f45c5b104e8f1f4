/*
 * Holds one catalog product entry read from an XML element and belongs to the ProductTypeTemplate
 * that parsed it. The constructor walks the element's children and fills the fields by tag name,
 * skipping tags it does not know. A matching step can link an existing CatalogProduct through
 * setCatalogProduct. Once the owning template has a ProductType, createCatalogProduct builds a new
 * CatalogProduct from this entry's code, description and tax type, the owner's quantity flags and
 * the caller's name, mobile name, button text and colour.
 */
package si.quasara.blagajna.product.library;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.ExternalInvoicingValidator;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.data.Language;
import si.quasara.common.i18n.Localized;

public class CatalogProductTemplate implements Localized {

    private String name;
    private String description;
    private String code;
    private String parentCatalogCategory;
    private String internalName;
    private TaxType taxType;
    private String mobileName;

    private CatalogProduct catalogProduct;
    private ProductTypeTemplate productTypeTemplate;
    private boolean visibleOnReceipt;
    private Color displayColor;

    /**
     * Fields whose tag is absent stay null. visibleOnReceipt and displayColor are always reset to
     * true and null here, whatever the XML holds.
     */
    public CatalogProductTemplate(ProductTypeTemplate productTypeTemplate, Element element) {
        this.productTypeTemplate = productTypeTemplate;
        for (Object o : element.elements()) {
            Element child = (Element)o;
            initFieldFromElement(child);
        }
        visibleOnReceipt = true;
        displayColor = null;
    }

    /**
     * Tags are compared by exact name. A repeated tag overwrites the value read before it.
     */
    private void initFieldFromElement(Element child) {
        if ("name".equals(child.getName())) {
            name = child.getStringValue();
        } else if ("description".equals(child.getName())) {
            description = child.getStringValue();
        } else if ("code".equals(child.getName())) {
            code = child.getStringValue();
        } else if ("parentCatalogCategory".equals(child.getName())) {
            //imported files contain new line as %0a
            parentCatalogCategory = child.getStringValue().replaceAll("%0a", "\n");
        } else if ("internalName".equals(child.getName())) {
            // Same %0a to newline replacement as the parent category.
            internalName = child.getStringValue().replaceAll("%0a", "\n");
        } else if ("taxType".equals(child.getName())) {
            // The element text is parsed as a rate and looked up through
            // ProductLibraryForm.findTaxType. Text that is not a number leaves taxType null.
            try {
                taxType = ProductLibraryForm.findTaxType(new BigDecimal(child.getStringValue()));
            } catch (NumberFormatException ex) {
                //ignore
            }
        } else if ("mobileName".equals(child.getName())) {
            mobileName = child.getStringValue();
        }
    }

    @Override
    public String toLocalizedString() {
        return getName();
    }

    public CatalogProduct getCatalogProduct() {
        return catalogProduct;
    }

    public void setCatalogProduct(CatalogProduct catalogProduct) {
        this.catalogProduct = catalogProduct;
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

    public String getParentCatalogCategory() {
        return parentCatalogCategory;
    }

    /**
     * Splits on semicolons and drops the spaces around them, so "Drinks ; Hot;Tea" gives [Drinks,
     * Hot, Tea]. It needs a parentCatalogCategory element to have been read. The returned list has
     * a fixed size.
     */
    public List<String> getCategoryPath() {
        return Arrays.asList(parentCatalogCategory.split(" *; *"));
    }

    public String getInternalName() {
        return internalName;
    }

    /**
     * Button text is the internal name, with any %0a already turned into newlines.
     */
    public String getButtonText() {
        return getInternalName();
    }

    public TaxType getTaxType() {
        return taxType;
    }

    public String getMobileName() {
        return mobileName;
    }

    public boolean isVisibleOnReceipt() {
        return visibleOnReceipt;
    }

    public ProductTypeTemplate getProductTypeTemplate() {
        return productTypeTemplate;
    }

    public void setProductTypeTemplate(ProductTypeTemplate productTypeTemplate) {
        this.productTypeTemplate = productTypeTemplate;
    }

    public Color getDisplayColor() {
        return displayColor;
    }

    public void setDisplayColor(Color displayColor) {
        this.displayColor = displayColor;
    }

    /**
     * Requires the owning template to be linked to a ProductType, because its group, type and
     * quantity flags are read from it. The given name replaces this entry's own name. It is also
     * stored as the Slovenian entry of the names map, and the default discount comes from the
     * organization unit settings. The tax rate check runs before anything is built.
     */
    CatalogProduct createCatalogProduct(String name, String mobileName, String buttonText, Color buttonColor) {
        if (shouldValidateTaxRate()) {
            ExternalInvoicingValidator.validateTaxRate(
                    getProductTypeTemplate().getProductType().getProductTypeGroup(), getTaxType());
        }
        CatalogProduct catalogProduct = new CatalogProduct(getProductTypeTemplate().getProductType(),
                getCode(), name, getDescription(),
                buttonColor, OrganizationUnitSettings.getInstance().getDefaultDiscount());
        catalogProduct.getNames().put(Language.SLOVENIAN, name);
        catalogProduct.setButtonText(buttonText);
        catalogProduct.setTaxType(getTaxType());
        catalogProduct.setMobileName(mobileName);
        catalogProduct.setVisibleOnReceipt(isVisibleOnReceipt());
        catalogProduct.setQuantityDecimal(getProductTypeTemplate().isQuantityDecimal());
        catalogProduct.setQuantitySetAtSale(getProductTypeTemplate().isQuantitySetAtSale());
        return catalogProduct;
    }

    /**
     * The tax rate is checked only when product type groups are in use and at least one of the two
     * external invoicing modes on Mediator is enabled.
     */
    private boolean shouldValidateTaxRate() {
        return GlobalSettings.getInstance().isUseProductTypesGroups()
                && (Mediator.getInstance().isFidelityInvoicingEnabled()
                || Mediator.getInstance().isProtelInvoicingEnabled());
    }
}
