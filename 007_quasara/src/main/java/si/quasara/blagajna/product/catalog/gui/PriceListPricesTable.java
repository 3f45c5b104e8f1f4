/*
 * Shows every product of one catalog as an editable row of cost, supplier price, old price, new
 * price and margin for a single price list. updateForm builds one Row per catalog product from a
 * map of current gross prices. Each edit to a net, gross, margin or margin-percent cell is stored
 * as the row's new gross price, and the other values are derived from it. updateData then appends
 * a price-history entry wherever that new gross price differs from the product's current price in
 * the given list. While the table is shown, a scanned barcode opens the matching row's new gross
 * price cell for editing.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelSetImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.gui.table.DecimalTableCellEditor;
import si.quasara.common.gui.table.MoneyTableCellEditor;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.PriceUtils;

public class PriceListPricesTable extends JSuperTable {

    /**
     * Set by each updateForm call and read only there.
     */
    private Catalog catalog;

    /**
     * One instance is kept so that removeNotify unregisters the same listener object that
     * addNotify registered.
     */
    private BarcodeScannerListener barcodeScannerListener = new MyBarcodeScannerListener();

    public PriceListPricesTable() {
        setTableColumnProviders(createTableColumnProviders());
        setInlineEditable(true);
        setName("PriceListPricesTable.Table");
        addRowAction(
            new BulkPriceChangeAction(this) {
                @Override
                protected List<BulkPriceChangeAction.BulkPriceChangeEntry> getEntries() {
                    // Unchecked cast that relies on every list element being a Row, which
                    // implements BulkPriceChangeEntry.
                    return (List<BulkPriceChangeAction.BulkPriceChangeEntry>) PriceListPricesTable.this.getSelectedObjects();
                }
            }
        );
    }

    /**
     * Called once from the constructor, so the global settings are read only when the table is
     * created. A column switched off by a setting is a null slot in the list. Net-based columns
     * depend on containsNet and gross-based ones on containsGross. Both margin columns depend on
     * containsGross alone. Property paths are resolved against Row, so "salesMargin" matches Row's
     * getSalesMargin and setSalesMargin.
     */
    private List<? extends TableColumnProvider> createTableColumnProviders() {
        PriceInputOption priceInputOption = GlobalSettings.getInstance().getPriceInputOption();
        return Arrays.asList(
            new PropertyPathTableColumnProvider(
                "categoryPath",
                I18n.i18n("PriceChangeForm.CatalogProductCategoryColumn", "Category"),
                String.class,
                "categoryPath"
            ),
            new PropertyPathTableColumnProvider(
                "catalogProductName",
                I18n.i18n("PriceChangeForm.CatalogProductNameColumn", "Catalog product"),
                String.class,
                "catalogProduct.name"
            ),
            GlobalSettings.getInstance().isProductTypesVisible() ? new PropertyPathTableColumnProvider(
                "productTypeName",
                I18n.i18n("PriceChangeForm.ProductNameColumn", "Product"),
                String.class,
                "catalogProduct.productType.name",
                false
            ) : null,
            new PropertyPathTableColumnProvider(
                "productTypeGroup",
                I18n.i18n("PriceChangeForm.ProductTypeGroupColumn", "Group"),
                String.class,
                "catalogProduct.productType.productTypeGroup.name",
                false
            ),
            priceInputOption.containsNet() ? new PropertyPathTableColumnProvider(
                "netUnitValue",
                I18n.i18n("PriceChangeForm.PurchasePriceColumn", "Purchase price"),
                Money.class,
                "netUnitValue"
            ) : null,
            priceInputOption.containsGross() ? new PropertyPathTableColumnProvider(
                "grossUnitValue",
                I18n.i18n("PriceChangeForm.PurchasePriceWithVATColumn", "Purchase price with input VAT"),
                Money.class,
                "grossUnitValue"
            ) : null,
            priceInputOption.containsNet() ? new PropertyPathTableColumnProvider(
                "netUnitSupplierPrice",
                I18n.i18n("PriceChangeForm.SupplierPriceColumn", "Supplier price"),
                Money.class,
                "netUnitSupplierPrice"
            ) : null,
            priceInputOption.containsGross() ? new PropertyPathTableColumnProvider(
                "grossUnitSupplierPrice",
                I18n.i18n("PriceChangeForm.SupplierPriceWithVATColumn", "Supplier price with input VAT"),
                Money.class,
                "grossUnitSupplierPrice"
            ) : null,
            priceInputOption.containsNet() ? new PropertyPathTableColumnProvider(
                "oldNetPrice",
                I18n.i18n("PriceChangeForm.OldNetPriceColumn", "Old net price"),
                Money.class,
                "oldNetPrice"
            ) : null,
            priceInputOption.containsGross() ? new PropertyPathTableColumnProvider(
                "oldGrossPrice",
                I18n.i18n("PriceChangeForm.OldGrossPriceColumn", "Old gross price"),
                Money.class,
                "oldGrossPrice"
            ) : null,
            priceInputOption.containsNet() ? new PropertyPathTableColumnProvider(
                "newNetPrice",
                I18n.i18n("PriceChangeForm.NewNetColumn", "New net price"),
                Money.class,
                "newNetPrice",
                new MoneyTableCellEditor()
            ) {
                @Override
                public void setData(int rowIndex, Object object, Object data) {
                    // A typed net price is not kept as net: setNewNetPrice converts it to gross
                    // with the product's tax type and stores only that.
                    Row entry = (Row) object;
                    Money newNetPrice = (Money) data;
                    entry.setNewNetPrice(newNetPrice);
                }
            } : null,
            priceInputOption.containsGross() ? new PropertyPathTableColumnProvider(
                "newGrossPrice",
                I18n.i18n("PriceChangeForm.NewGrossColumn", "New gross price"),
                Money.class,
                "newGrossPrice",
                new MoneyTableCellEditor()
            ) {
                @Override
                public void setData(int rowIndex, Object object, Object data) {
                    Money newGrossPrice = (Money) data;
                    Row entry = (Row) object;
                    // Clearing the cell stores null. updateData then skips the row, and
                    // getGrossPrice falls back to the old gross price.
                    entry.setNewGrossPrice(data == null ? null : newGrossPrice);
                }
            } : null,
            priceInputOption.containsGross() ? new PropertyPathTableColumnProvider(
                "salesMargin",
                I18n.i18n("PriceChangeForm.SalesMarginColumn", "Sales Margin"),
                Money.class,
                "salesMargin",
                new MoneyTableCellEditor()
            ) : null,
            priceInputOption.containsGross() ? new PropertyPathTableColumnProvider(
                "salesMarginPercentage",
                I18n.i18n("PriceChangeForm.SalesMarginPercentColumn", "Sales Margin %"),
                BigDecimal.class,
                "salesMarginPercent",
                new DecimalTableCellEditor()
            ) : null
        );
    }

    /**
     * Replaces all rows with fresh ones and discards unsaved edits. A product missing from the map
     * gets a null old gross price. With updateNewPrice true, each new price starts equal to the
     * old one, so updateData records nothing until a value is actually changed. With false, new
     * prices start null and the derived getters show old values.
     */
    public void updateForm(Catalog catalog, Map<CatalogProduct, Money> catalogProductToGrossPriceMap, boolean updateNewPrice) {
        this.catalog = catalog;
        // A HashSet of Rows, which do not override equals, so each product gives a distinct row.
        // Row order follows the hash set rather than the catalog's product order.
        Set<Row> rows = new HashSet<>();
        for (CatalogProduct catalogProduct : this.catalog.getProducts()) {
            ProductType productType = catalogProduct.getProductType();
            // Cost is the product type's unit value as of now, computed for the catalog's
            // inventory group for calculating unit value.
            Money unitValue = productType.getUnitValue(
                this.catalog.getInventoryGroupForCalculatingUnitValue(),
                new Date()
            );
            Money grossPrice = catalogProductToGrossPriceMap.get(catalogProduct);
            rows.add(
                new Row(
                    catalogProduct,
                    unitValue,
                    PriceUtils.convertToGross(productType.getSupplierNetPrice(), productType.getInputTaxType()),
                    grossPrice,
                    updateNewPrice
                )
            );
        }
        setListModel(
            new MutableListModelSetImpl(rows)
        );
    }

    /**
     * Compares each edited row against the product's current price in priceList, not against the
     * Row's old gross price taken from updateForm's map. A product with no price in that list gets
     * an entry for any non-null new price. For example, old 10.00 and new 12.00 appends a 12.00
     * entry, while new 10.00 appends nothing. Entries are only added to the in-memory history.
     */
    public void updateData(PriceList priceList) {
        for (Row row : (List<Row>) getSuperTableModel().getList()) {
            Money newGrossPrice = row.getNewGrossPrice();
            if (newGrossPrice == null) continue;
            CatalogProductPrice catalogProductPrice = row.getCatalogProduct().getPrice(priceList);
            Money oldGrossPrice = catalogProductPrice == null ?
                null : catalogProductPrice.getGrossPrice();
            if (ObjectUtils.isDifferent(newGrossPrice, oldGrossPrice)) {
                CatalogProductPrice newCatalogProductPrice = new CatalogProductPrice(
                    row.getCatalogProduct(),
                    newGrossPrice,
                    priceList
                );
                row.getCatalogProduct().getPriceHistory().add(newCatalogProductPrice);
            }
        }
    }

    @Override
    public void addNotify() {
        // The scanner listener is registered only while the table is part of a displayed component
        // hierarchy, and removeNotify removes it again.
        super.addNotify();
        BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
    }

    public String getTitle() {
        return I18n.i18n("PriceListPricesTable.Title", "Prices");
    }


    /**
     * The only edited state is newGrossPrice. New net price, margin and margin percent are all
     * computed from it on each call, so every setter routes through setNewGrossPrice.
     */
    public static class Row implements BulkPriceChangeAction.BulkPriceChangeEntry {

        private CatalogProduct catalogProduct;
        private Money netUnitValue;
        private Money grossUnitSupplierPrice;
        private Money oldGrossPrice;
        private Money newGrossPrice;

        private Row(
            CatalogProduct catalogProduct,
            Money netUnitValue,
            Money grossUnitSupplierPrice,
            Money oldGrossPrice,
            boolean updateNewPriceAlso
        ) {
            this.catalogProduct = catalogProduct;
            this.netUnitValue = netUnitValue;
            this.oldGrossPrice = oldGrossPrice;
            this.grossUnitSupplierPrice = grossUnitSupplierPrice;
            // When false, newGrossPrice stays null until edited.
            if (updateNewPriceAlso)
                this.newGrossPrice = oldGrossPrice;
        }

        public String getCategoryPath() {
            return catalogProduct.getParentCategory().getPath();
        }

        @Override
        public CatalogProduct getCatalogProduct() {
            return catalogProduct;
        }

        @Override
        public Money getNetUnitValue() {
            // Rounded to calculation precision on each read. The stored value stays unrounded.
            return roundToCalculation(netUnitValue);
        }

        @Override
        public Money getGrossUnitValue() {
            // Derived from the already rounded net unit value with the product type's input tax,
            // then rounded with Money.round.
            return round(
                PriceUtils.convertToGross(
                    getNetUnitValue(),
                    getCatalogProduct().getProductType().getInputTaxType()
                )
            );
        }

        @Override
        public Money getNetUnitSupplierPrice() {
            return PriceUtils.convertToNet(
                getGrossUnitSupplierPrice(),
                getCatalogProduct().getProductType().getInputTaxType()
            );
        }

        @Override
        public Money getGrossUnitSupplierPrice() {
            return grossUnitSupplierPrice;
        }


        @Override
        public Money getOldGrossPrice() {
            return oldGrossPrice;
        }

        @Override
        public Money getOldNetPrice() {
            return getOldNetPrice(true);
        }

        public Money getOldNetPrice(boolean roundToCalculation) {
            // Old and new net prices use the catalog product's tax type. Cost and supplier
            // conversions use the product type's input tax type instead.
            Money unroundedPrice = PriceUtils.convertToNet(getOldGrossPrice(), getCatalogProduct().getTaxType());
            return roundToCalculation ? roundToCalculation(unroundedPrice) : unroundedPrice;
        }

        public Money getNewGrossPrice() {
            return newGrossPrice;
        }

        @Override
        public void setNewGrossPrice(Money newPrice) {
            this.newGrossPrice = newPrice;
        }

        public Money getNewNetPrice() {
            return getNewNetPrice(true);
        }

        public Money getNewNetPrice(boolean roundToCalculation) {
            Money unroundedPrice = PriceUtils.convertToNet(getNewGrossPrice(), getCatalogProduct().getTaxType());
            return roundToCalculation ? roundToCalculation(unroundedPrice) : unroundedPrice;
        }

        @Override
        public void setNewNetPrice(Money newNetPrice) {
            // Net is never stored. The value is converted to gross and overwrites newGrossPrice.
            setNewGrossPrice(PriceUtils.convertToGross(newNetPrice, getCatalogProduct().getTaxType()));
        }

        public Money getNewSalesMargin() {
            return PriceUtils.getSalesMargin(getNewNetPrice(), getNetUnitValue());
        }

        public void setNewSalesMargin(Money money) {
            // Without a unit value a margin cannot be turned into a price, so the edit is dropped.
            // With cost 10.00 and margin 2.50, the new net price becomes 12.50.
            if (getNetUnitValue() != null) {
                setNewNetPrice(getNetUnitValue().add(money));
            }
        }

        public Money getOldSalesMargin() {
            return PriceUtils.getSalesMargin(getOldNetPrice(), getNetUnitValue());
        }

        public BigDecimal getNewSalesMarginPercent() {
            return PriceUtils.getSalesMarginPercent(getNewNetPrice(), getNetUnitValue());
        }

        public void setNewSalesMarginPercent(BigDecimal percent) {
            if (getNetUnitValue() != null) {
                // The percentage is a markup on cost. For example, cost 10 and 25% gives 10 × (100
                // + 25) / 100 = 12.5 net, which is then converted to gross.
                setNewNetPrice(
                    getNetUnitValue().multiply(
                        new BigDecimal(100).add(percent)
                    ).divide(
                        new BigDecimal(100)
                    )
                );
            }
        }

        public BigDecimal getOldSalesMarginPercent() {
            return PriceUtils.getSalesMarginPercent(getOldNetPrice(), getNetUnitValue());
        }

        public Money getUnroundedNetPrice() {
            // Skips calculation rounding but still rounds to 8 decimals. It prefers the new net
            // price and falls back to the old one.
            return ObjectUtils.coalesce(
                roundToDatabasePrecision(getNewNetPrice(false)),
                roundToDatabasePrecision(getOldNetPrice(false))
            );
        }

        public void setNetPrice(Money money) {
            setNewNetPrice(money);
        }

        public Money getGrossPrice() {
            // The new gross price if one is set, otherwise the old one.
            return ObjectUtils.coalesce(
                getNewGrossPrice(),
                getOldGrossPrice()
            );
        }

        public void setGrossPrice(Money money) {
            setNewGrossPrice(money);
        }

        @Override
        public Money getSalesMargin() {
            // Shows the old margin until a new price exists, so the cell is never blank just
            // because nothing has been edited yet.
            return getNewNetPrice() == null ? getOldSalesMargin() : getNewSalesMargin();
        }

        public void setSalesMargin(Money money) {
            setNewSalesMargin(money);
        }

        @Override
        public BigDecimal getSalesMarginPercent() {
            // Same fallback as getSalesMargin, applied to the percentage.
            return getNewNetPrice() == null ? getOldSalesMarginPercent() : getNewSalesMarginPercent();
        }

        public void setSalesMarginPercent(BigDecimal percent) {
            setNewSalesMarginPercent(percent);
        }

        private Money round(Money money) {
            return money == null ? null : money.round();
        }

        private Money roundToCalculation(Money money) {
            return money == null ? null : money.roundToCalculation();
        }

        private Money roundToDatabasePrecision(Money money) {
            // 8 decimal places, which getUnroundedNetPrice uses.
            return money == null ? null : money.round(8);
        }
    }

    private class MyBarcodeScannerListener extends BarcodeScannerAdapter {
        @Override
        public void barcodeScanned(BarcodeScannedEvent event) {
            // Scans rows in model order and stops at the first row whose product barcode matches.
            // A barcode with no match does nothing.
            for (int i = 0; i < getSuperTableModel().getRowCount(); i++) {
                Row entry = (Row) getSuperTableModel().getObjectAt(i);
                // Calls equals on the scanned code, so a product without a barcode simply never
                // matches.
                if (event.getBarcode().equals(entry.getCatalogProduct().getProductType().getBarcode())) {
                    // Opens the new gross price cell by its column id, so the scan starts a price
                    // edit for that product.
                    editCellAt(i, "newGrossPrice");
                    return;
                }
            }
        }
    }
}
