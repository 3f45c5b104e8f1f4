/*
 * An editable table of a package type's bill-of-material lines, where each row is edited through a
 * PackageComponentForm. It shows columns for product code (only when the global settings make
 * codes visible), name, type, quantity, unit and a summable value. The print header takes its
 * title and subtitle from the supplied name-and-description provider. Catalogs passed to
 * setCatalogs go to edit forms that already exist and to forms created later.
 */
package si.quasara.blagajna.product.gui;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PrintHeader;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.product.ProductNameAndDescriptionProvider;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.data.BillOfMaterialLine;
import si.quasara.common.data.Deletable;
import si.quasara.common.i18n.Localized;

public class PackageTypeComponentsTable extends JTableAndEditForm<PackageComponentForm,BillOfMaterialLine> {
    private Collection<Catalog> catalogs;
    private ProductNameAndDescriptionProvider productNameAndDescriptionProvider;

    /**
     * The column set is built once here from GlobalSettings, so changing code visibility later
     * does not change a table that already exists.
     */
    public PackageTypeComponentsTable(ProductNameAndDescriptionProvider productNameAndDescriptionProvider) {
        super(I18n.i18n("PackageTypeComponentsTable.Title", "Package type components"),
            new JSuperTable(getTableColumnProviders()),true, false,
            true, true);
        this.productNameAndDescriptionProvider = productNameAndDescriptionProvider;
    }

    public PrintHeader getPrintHeader() {
        return new PrintHeader() {
            public String getTitle() {
                // The product name and description are read from the provider when the header is
                // requested, so they reflect its values at print time, not at construction.
                return si.quasara.common.i18n.I18n.i18n("BillOfMaterialsReport.Title", "{0} - bill of materials", new Object[] {getProductTypeName()});
            }
            public String getSubtitle() {
                return getProductTypeDescription();
            }
        };
    }

    private String getProductTypeDescription() {
        return productNameAndDescriptionProvider.getProductDescription();
    }

    private String getProductTypeName() {
        return productNameAndDescriptionProvider.getProductName();
    }

    protected PackageComponentForm createEditForm() {
        // New forms receive the catalogs from the last setCatalogs call, which are null until that
        // method has been called.
        return new PackageComponentForm(catalogs);
    }

    public void setCatalogs(Collection<Catalog> catalogs) {
        this.catalogs = catalogs;
        // Forms that already exist are updated too, so open editors do not keep the previous
        // catalogs.
        for (PackageComponentForm form : getEditForms()) {
            form.setCatalogs(catalogs);
        }
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // When codes are hidden, the first array slot holds null instead of the column being left
        // out, and the list passed to JSuperTable contains that null.
        return Arrays.asList(new AbstractTableColumnProvider[] {
            GlobalSettings.getInstance().isCodeOnProductTypeOptionVisible() ? new PropertyPathTableColumnProvider(
                I18n.i18n("Product.PackageComponentListForm.ProductCodeColumn", "Product code"),
                String.class, "productType.code") :
                null,
            new PropertyPathTableColumnProvider(
                I18n.i18n("Product.PackageComponentListForm.ProductNameColumn", "Product name"),
                String.class, "productType.name"),
            new PropertyPathTableColumnProvider("type", I18n.i18n("ProductTypesForm.TypeColumn", "Type"), Localized.class, "productType.type", false),
            new PropertyPathTableColumnProvider(
                I18n.i18n("Product.PackageComponentListForm.ProductQuantityAmountColumn", "Quantity "),
                BigDecimal.class, "quantity"),
            new PropertyPathTableColumnProvider(
                I18n.i18n("Product.PackageComponentListForm.ProductMetricColumn", "Unit"),
                String.class, "productType.metric.name"),
            new PropertyPathTableColumnProvider(
                I18n.i18n("Product.PackageComponentListForm.ComponentValueColumn", "Value"),
                Money.class, "value").makeSummable()
        });
    }

    /**
     * Every delete request is accepted here without further work, so this table never refuses
     * removing a line.
     */
    @Override
    protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
        return true;
    }
}
