/*
 * Shows the bill-of-materials lines of a package product type as a table with an edit form, and
 * can print them. Its columns are built once by a static method. The printed header and the
 * product name come from the ProductTypeForm that owns the table. Edit forms get the catalogs
 * handed to setCatalogs, so that call decides which catalogs both new and existing forms can
 * offer.
 */
package si.quasara.blagajna.product.gui;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PrintHeader;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.data.BillOfMaterialLine;
import si.quasara.common.data.Deletable;
import si.quasara.common.i18n.Localized;

public class PackageTypeComponentsTable extends JTableAndEditForm<PackageComponentForm, BillOfMaterialLine> {

    private Collection<Catalog> catalogs;

    private ProductTypeForm productTypeForm;

    public PackageTypeComponentsTable(ProductTypeForm productTypeForm) {
        super(I18n.i18n("PackageTypeComponentsTable.Title", "Package type components"),
                new JSuperTable(getTableColumnProviders()), true, false, true, true);
        this.productTypeForm = productTypeForm;
    }

    @Override
    public PrintHeader getPrintHeader() {
        return new PrintHeader() {
            @Override
            public String getTitle() {
                // The {0} placeholder is filled with the owning form's product type name. A
                // product named Crate gives the title "Crate - bill of materials".
                return si.quasara.common.i18n.I18n.i18n("BillOfMaterialsReport.Title", "{0} - bill of materials",
                        new Object[]{PackageTypeComponentsTable.this.getProductTypeName()});
            }

            @Override
            public String getSubtitle() {
                return PackageTypeComponentsTable.this.getProductTypeDescription();
            }
        };
    }

    private String getProductTypeDescription() {
        return productTypeForm.getProductTypeDescription();
    }

    private String getProductTypeName() {
        return productTypeForm.getProductTypeName();
    }

    @Override
    protected PackageComponentForm createEditForm() {
        // A form created before setCatalogs has been called receives the field's current value,
        // which is null until then.
        return new PackageComponentForm(catalogs);
    }

    public void setCatalogs(Collection<Catalog> catalogs) {
        this.catalogs = catalogs;
        // Forms created earlier already hold the old collection, so each one is updated here as
        // well as the field.
        for (PackageComponentForm form : getEditForms()) {
            form.setCatalogs(catalogs);
        }
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // When the code field is hidden, the first element of this list is null rather than
        // missing. The other columns resolve property paths such as productType.metric.name
        // against each BillOfMaterialLine, and only the Money value column is summable.
        return Arrays.asList(
                ProductTypeForm.isCodeFieldVisible() ? new PropertyPathTableColumnProvider(
                        I18n.i18n("Product.PackageComponentListForm.ProductCodeColumn", "Product code"), String.class, "productType.code") : null,
                new PropertyPathTableColumnProvider(I18n.i18n("Product.PackageComponentListForm.ProductNameColumn", "Product name"), String.class, "productType.name"),
                new PropertyPathTableColumnProvider("type", I18n.i18n("ProductTypesForm.TypeColumn", "Type"), Localized.class, "productType.type", false),
                new PropertyPathTableColumnProvider(I18n.i18n("Product.PackageComponentListForm.ProductQuantityAmountColumn", "Quantity "), BigDecimal.class, "quantity"),
                new PropertyPathTableColumnProvider(I18n.i18n("Product.PackageComponentListForm.ProductMetricColumn", "Unit"), String.class, "productType.metric.name"),
                new PropertyPathTableColumnProvider(I18n.i18n("Product.PackageComponentListForm.ComponentValueColumn", "Value"), Money.class, "value").makeSummable());
    }

    @Override
    protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
        // Reports the delete as successful without doing anything further in this class.
        return true;
    }
}
