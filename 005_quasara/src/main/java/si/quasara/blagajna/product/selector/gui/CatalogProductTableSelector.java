/*
 * A table-based catalog product picker: a JSuperTable of products with name, code, description and
 * product-type columns, a CatalogProductsFilterForm, and OK and Cancel buttons added as special
 * actions on the table. The OK button and the overridden handleRowDoubleClicked both fire
 * "catalogProductSelected" to the registered listeners, which then read the row through
 * getSelectedCatalogProduct. Cancel events go to a ForwardingActionListener on this component. The
 * column helper can add one gross-price column per price list, but the constructor passes an empty
 * list, so only the four fixed columns are built.
 */
package si.quasara.blagajna.product.selector.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractEditForm;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JCancel;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;

/**
 * Picks product
 *
 */
public class CatalogProductTableSelector extends JTableAndEditForm {

    public CatalogProductTableSelector() {
        // The empty price-list list means getTableColumnProviders returns just the name, code,
        // description and product-type columns.
        super(I18n.i18n("CatalogProductTableSelector.Title", "Catalog product selector"),
                new JSuperTable(getTableColumnProviders(new ArrayList<PriceList>())),
                new CatalogProductsFilterForm(),
                false,
                false,
                false,
                false);

        JOk okButton = new JOk();
        JCancel cancelButton = new JCancel(true);

        getSuperTable().addSpecialActionButton(okButton);
        getSuperTable().addSpecialActionButton(cancelButton);

        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // OK reuses the double-click path, so pressing OK and double-clicking a row
                // produce the same "catalogProductSelected" event.
                handleRowDoubleClicked();
            }
        });

        // Cancel is not turned into a selection event. Its events are handed to a
        // ForwardingActionListener built on this selector.
        cancelButton.addActionListener(new ForwardingActionListener(this));
    }

    @Override
    protected AbstractEditForm createEditForm() {
        return null;
    }

    /**
     * Builds four fixed property-path columns, then one column per price list, in list order. For
     * a second price list named Retail, the loop gives column name "priceList1" and, with the
     * default pattern "{0}: {1}", the header "2: Retail", because i + 1 is used for display.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders(final List<PriceList> priceLists) {
        // The Arrays.asList result is copied into an ArrayList because the fixed-size list from
        // Arrays.asList would throw UnsupportedOperationException on the add calls in the loop
        // below.
        List<TableColumnProvider> list = new ArrayList<>(Arrays.asList(
                new PropertyPathTableColumnProvider(
                        "name",
                        I18n.i18n("CatalogProductTableSelector.NameColumn", "Name"),
                        String.class,
                        "name"),
                new PropertyPathTableColumnProvider(
                        "code",
                        I18n.i18n("Catalog.ProductsForm.CodeColumn", "Code "),
                        String.class,
                        "code"),
                new PropertyPathTableColumnProvider(
                        "description",
                        I18n.i18n("CatalogProductTableSelector.DescriptionColumn", "Description"),
                        String.class,
                        "description"),
                new PropertyPathTableColumnProvider(
                        "productName",
                        I18n.i18n("CatalogProductTableSelector.ProductColumn", "Product Type"),
                        String.class,
                        "productType.name")
        ));
        for (int i = 0; i < priceLists.size(); i++) {
            list.add(new PriceListColumnProvider(
                    "priceList" + i,
                    I18n.i18n("Catalog.ProductsForm.PriceListColumn", "{0}: {1}", new Object[]{String.valueOf(i + 1), priceLists.get(i).getName()}),
                    PriceList.class,
                    priceLists.get(i)));
        }

        return list;
    }

    /**
     * A table column that shows a product's gross price in one fixed price list.
     */
    private static class PriceListColumnProvider extends AbstractTableColumnProvider {

        private PriceList priceList;

        public PriceListColumnProvider(String columnName, String displayName, Class dataClass, PriceList priceList) {
            super(columnName, displayName, dataClass);
            this.priceList = priceList;
        }

        @Override
        public Object getData(int row, Object bean) {

            // The bean is assumed to be a CatalogProduct; other row types fail the cast.
            CatalogProduct catalogProduct = (CatalogProduct) bean;

            // Linear scan over the product's prices. The first price whose price list equals this
            // column's list supplies the value, and null is returned when the product has no price
            // in that list.
            for (CatalogProductPrice catalogProductPrice: catalogProduct.getPrices()) {
                if (catalogProductPrice.getPriceList().equals(priceList)) {
                    return catalogProductPrice.getGrossPrice();
                }
            }

            return null;
        }
    }

    @Override
    protected void handleRowDoubleClicked() {
        // The command "catalogProductSelected" starts with a lowercase c, unlike the tree
        // selector's "CatalogProductSelected". Listeners that compare commands must match the
        // exact case.
        ActionEvent actionEvent = new ActionEvent(this, 0, "catalogProductSelected");
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    @Override
    public void addActionListener(ActionListener listener) {
        // Overrides the base class registration. Listeners stored here are read only by
        // handleRowDoubleClicked.
        listenerList.add(ActionListener.class, listener);
    }

    @Override
    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }

    public CatalogProduct getSelectedCatalogProduct() {
        // The table's selected object is cast to CatalogProduct, which assumes every row holds
        // one.
        return (CatalogProduct) getSuperTable().getSelectedObject();
    }
}
