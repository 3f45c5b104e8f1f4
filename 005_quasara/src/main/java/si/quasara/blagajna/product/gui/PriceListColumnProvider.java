/*
 * Provides a Money column that shows a product's current price from one price list, converted into
 * one currency. getData turns the row object into a CatalogProduct, either directly or through its
 * ProductType's first catalog product in the price list's catalog. It then picks the gross or net
 * price, exchanges it into the column currency and optionally rounds it. The static factory builds
 * a set of columns for each non-null price list and each visible currency: gross and/or net price
 * columns, as the global price input option allows, plus a SalesMarginColumnProvider.
 */
package si.quasara.blagajna.product.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.InventoryTransferLine;
import si.quasara.blagajna.inventory.gui.InventoryEntriesForm;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.data.ProductType;

public class PriceListColumnProvider extends AbstractTableColumnProvider {

    private PriceList priceList;
    private Currency currency;
    private boolean grossPrice;
    private boolean round;

    /**
     * @param round when {@code true} the price is rounded to the calculation precision
     */
    protected PriceListColumnProvider(String name, String localizedTitle, @NotNull PriceList priceList, @NotNull Currency currency, boolean grossPrice, boolean round) {
        super(name, localizedTitle, Money.class);
        this.priceList = priceList;
        this.currency = currency;
        this.grossPrice = grossPrice;
        this.round = round;
    }

    protected Currency getCurrency() {
        return currency;
    }

    @Override
    public Object getData(int rowIndex, Object object) {
        // A row with no catalog product in this catalog gives an empty cell instead of an error.
        CatalogProduct product = getCatalogProduct(object);

        if (product == null) {
            return null;
        }

        // Takes only the price currently valid in this column's price list. A product without one
        // shows an empty cell.
        CatalogProductPrice catalogProductPrice = product.getCurrentPrice(priceList);


        if (catalogProductPrice == null) {
            return null;
        }
        Money price = grossPrice ? catalogProductPrice.getGrossPrice() : catalogProductPrice.getNetPrice();
        // The exchanged amount can be null, which is why the rounding below checks for null first.
        Money money = CurrencyConverter.exchange(price, currency);
        if (round && money != null) {
            money = money.roundToCalculation();
        }
        return money;
    }

    protected CatalogProduct getCatalogProduct(Object object) {
        if (object instanceof CatalogProduct) {
            return (CatalogProduct) object;
        }
        // Any object that is not a CatalogProduct goes through getProductType, so unsupported row
        // types fail there with IllegalArgumentException instead of returning null.
        return getProductType(object).getFirstCatalogProduct(getCatalog());
    }

    protected ProductType getProductType(Object object) {
        if (object instanceof ProductType) {
            return (ProductType) object;
        } else if (object instanceof InventoryEntriesForm.InventoryEntrySummary) {
            return ((InventoryEntriesForm.InventoryEntrySummary) object).getProductType();
        } else if (object instanceof InventoryTransferLine) {
            return ((InventoryTransferLine) object).getProductType();
        } else if (object instanceof CatalogProduct) {
            return ((CatalogProduct) object).getProductType();
        }
        // Reached only when the object matches none of the four handled types, including when it
        // is null.
        throw new IllegalArgumentException("Object should be of type ProductType or CatalogProduct or InventoryEntrySummary or InventoryTransferLineForm.MyInventoryTransferLine. " + object);
    }

    private Catalog getCatalog() {
        return priceList.getCatalog();
    }

    public static List<TableColumnProvider> createColumnProvidersForAllPriceLists(Catalog catalog) {
        // A null catalog yields an empty immutable list, so callers must not add to the result.
        if (catalog == null) return Collections.emptyList();

        List<TableColumnProvider> list = new ArrayList<>();

        // The counter is not advanced for skipped null entries. For lists [A, null, B], A gets no
        // suffix and B gets suffix "_2".
        int priceListNumber = 1;
        for (PriceList priceList : catalog.getPriceLists()) {
            if (priceList == null) {
                continue;
            }
            // Counts every entry, including nulls, so a catalog holding one real list and one null
            // entry still gets the numbered multi-list titles.
            boolean singlePricelist = catalog.getPriceLists().size() == 1;
            // Keeps column names unique across price lists. The first list uses plain names and
            // the second appends "_2", as in grossPriceList<currency name>_2.
            String columnNameSuffix = priceListNumber > 1 ? "_" + priceListNumber : "";

            for (Currency currency : OrganizationUnitSettings.getInstance().getVisibleCurrencies()) {
                {
                    if (GlobalSettings.getInstance().getPriceInputOption().containsGross()) {
                        String columnName = "grossPriceList" + currency.getName() + columnNameSuffix;
                        String columnTitle = singlePricelist ? I18n.i18n("CatalogProductsForm.GrossPriceListColumnSingle", "Gross price {0}", new Object[]{currency.getCode()})
                                : I18n.i18n("CatalogProductsForm.GrossPriceListColumn", "{0}: {1} gross {2}", new Object[]{String.valueOf(priceListNumber), priceList.getName(), currency.getCode()});
                        // Price columns built here always round to calculation precision.
                        list.add(new PriceListColumnProvider(columnName, columnTitle, priceList, currency, true, true));
                    }
                    if (GlobalSettings.getInstance().getPriceInputOption().containsNet()) {
                        String columnName = "netPriceList" + currency.getName() + columnNameSuffix;
                        String columnTitle = singlePricelist ? I18n.i18n("CatalogProductsForm.NetPriceListColumnSingle", "Net price {0}", new Object[]{currency.getCode()})
                                : I18n.i18n("CatalogProductsForm.NetPriceListColumn", "{0}: {1} net {2}", new Object[]{String.valueOf(priceListNumber), priceList.getName(), currency.getCode()});
                        list.add(new PriceListColumnProvider(columnName, columnTitle, priceList, currency, false, true));
                    }
                    // The margin column is added for every price list and currency pair, whatever
                    // the gross/net input option says.
                    String columnName = "RVC" + currency.getName() + columnNameSuffix;
                    String columnTitle = singlePricelist ? I18n.i18n("CatalogProductsForm.GrossPriceListColumnSingleRVC", "RVC {0}", new Object[]{currency.getCode()})
                            : I18n.i18n("CatalogProductsForm.GrossPriceListColumnRVC", "{0}: {1} RVC {2}", new Object[]{String.valueOf(priceListNumber), priceList.getName(), currency.getCode()});
                    list.add(new SalesMarginColumnProvider(columnName, columnTitle, priceList, currency));
                }
            }
            priceListNumber++;
        }
        return list;
    }

}
