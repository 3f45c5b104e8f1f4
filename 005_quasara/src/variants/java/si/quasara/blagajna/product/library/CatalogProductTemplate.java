/*
 * Holds one product definition read from a dom4j XML element and turns it into a CatalogProduct.
 * The constructor passes each child element to a tag-name switch that fills the matching field and
 * ignores unknown tags. visibleOnReceipt and displayColor are set after parsing, so no tag affects
 * their starting values. createCatalogProduct takes the name, mobile name, button text and colour
 * from its caller, optionally validates the tax rate, and copies the product type, code,
 * description and tax type from this template.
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

    public CatalogProductTemplate(ProductTypeTemplate productTypeTemplate, Element element) {
        this.productTypeTemplate = productTypeTemplate;
        // Children are read in document order, so a repeated tag overwrites the earlier value.
        for (Object o : element.elements()) {
            Element child = (Element) o;
            initFieldFromElement(child);
        }
        visibleOnReceipt = true;
        displayColor = null;
    }

    /**
     * Fields whose tag never appears stay null.
     */
    private void initFieldFromElement(Element child) {
        if ("name".equals(child.getName())) {
            name = child.getStringValue();
        } else if ("description".equals(child.getName())) {
            description = child.getStringValue();
        } else if ("code".equals(child.getName())) {
            code = child.getStringValue();
        } else if ("parentCatalogCategory".equals(child.getName())) {
            // The literal text "%0a" becomes a real newline, so "Drinks%0aHot" is stored as two
            // lines.
            parentCatalogCategory = child.getStringValue().replaceAll("%0a", "\n");
        } else if ("internalName".equals(child.getName())) {
            internalName = child.getStringValue().replaceAll("%0a", "\n");
        } else if ("taxType".equals(child.getName())) {
            try {
                // The rate is parsed as decimal text, for example "22" becomes BigDecimal 22,
                // before the lookup.
                taxType = ProductLibraryForm.findTaxType(new BigDecimal(child.getStringValue()));
            } catch (NumberFormatException e) {
                // an unparsable tax rate leaves the tax type unset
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
     * Splits on semicolons together with the spaces around them, so "Food ; Drinks;Hot" gives
     * [Food, Drinks, Hot]. It throws NullPointerException when no parentCatalogCategory tag was
     * read.
     */
    public List<String> getCategoryPath() {
        return Arrays.asList(this.parentCatalogCategory.split(" *; *"));
    }

    public String getInternalName() {
        return internalName;
    }

    /**
     * Button text is the internal name, including any newlines converted from "%0a".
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
     * The template's own name and mobileName are not used here; the arguments replace them, and
     * the discount comes from the organization unit settings.
     */
    CatalogProduct createCatalogProduct(String name, String mobileName, String buttonText, Color buttonColor) {
        if (shouldValidateTaxRate()) {
            // The check runs before any product is built.
            ExternalInvoicingValidator.validateTaxRate(getProductTypeTemplate().getProductType().getProductTypeGroup(), getTaxType());
        }
        CatalogProduct catalogProduct = new CatalogProduct(
            getProductTypeTemplate().getProductType(), getCode(), name, getDescription(),
            buttonColor, OrganizationUnitSettings.getInstance().getDefaultDiscount());
        // The given name is also stored as the Slovenian entry in the product's name map.
        catalogProduct.getNames().put(Language.SLOVENIAN, name);
        catalogProduct.setButtonText(buttonText);
        catalogProduct.setTaxType(getTaxType());
        catalogProduct.setMobileName(mobileName);
        catalogProduct.setVisibleOnReceipt(isVisibleOnReceipt());
        return catalogProduct;
    }

    /**
     * Both settings are read from their singletons on each call, so the result follows the current
     * configuration.
     */
    private boolean shouldValidateTaxRate() {
        // tax rates are validated only with product type groups and Fidelity or Protel invoicing enabled
        return GlobalSettings.getInstance().isUseProductTypesGroups() && (
            Mediator.getInstance().isFidelityInvoicingEnabled() || Mediator.getInstance().isProtelInvoicingEnabled()
        );
    }
}
