/*
 * Panel that shows a catalog product's price history for one price list at a time in a table, with
 * a combo box to switch lists and a close button. Table columns are built once from global and
 * organization-unit settings: a valid-from date, then gross and/or net prices per visible currency
 * depending on the price input option, then a set-at-sale flag. Selecting another list replaces
 * the table's list model with that list's history. The close button is wired through a
 * ForwardingActionListener to this panel, which keeps its own ActionListener list.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.SortOrder;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelSetImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.common.gui.LeftAlignedPanel;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.renderer.MgListCellRenderer;

public class PriceHistoryForm extends JPanel {

    public PriceHistoryForm(CatalogProduct catalogProduct, List<PriceList> priceLists) {
        super(new BorderLayout(10, 10));

        // The table first shows the first list, so priceLists must not be empty or get(0) throws.
        PriceList priceList = priceLists.get(0);

        final JSuperTable table = new JSuperTable(createTableColumnProviders());
        // A null product yields an empty table instead of a failure.
        table.setListModel(new MutableListModelSetImpl(
                catalogProduct == null ? Collections.EMPTY_SET : 
                catalogProduct.getPriceHistory(priceList)));
        add(table, BorderLayout.CENTER);

        final MgComboBox priceListComboBox = new MgComboBox();
        priceListComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        priceListComboBox.addItems(priceLists);
        priceListComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A selection change also fires DESELECTED for the old item; reacting only to
                // SELECTED keeps the model from being rebuilt twice.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    table.setListModel(new MutableListModelSetImpl(
                            catalogProduct == null ? Collections.EMPTY_SET : 
                                    catalogProduct.getPriceHistory((PriceList) priceListComboBox.getSelectedItem())));

                }
            }
        });
        add(new LeftAlignedPanel(priceListComboBox), BorderLayout.NORTH);


        JClose close = new JClose();
        add(new RightAlignedPanel(close), BorderLayout.SOUTH);
        close.addActionListener(new ForwardingActionListener(this));

    }

    private static List<? extends TableColumnProvider> createTableColumnProviders() {
        // Copied into an ArrayList because Arrays.asList is fixed-size and more columns are
        // appended below.
        List<TableColumnProvider> list = new ArrayList<>(Arrays.asList(
                new PropertyPathTableColumnProvider(
                        "validFrom",
                        I18n.i18n("PriceHistoryForm.ValidFromDateColumn", "Valid from"),
                        Date.class,
                        "validFrom",
                        SortOrder.ASCENDING
                )));

        // At most one flag is true. For example, GROSS_AND_NET sets both, giving gross columns for
        // every currency followed by net columns; an option matching none adds no price columns.
        boolean gross = GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.GROSS);
        boolean net = GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.NET);
        boolean both = GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.GROSS_AND_NET);

        // Gross price column provider
        if (gross || both) {
            // Gross price column for each currency.
            generatePriceColumns(list, true);
        }
        // Net price column provider
        if (net || both) {
            // Net price column for each currency.
            generatePriceColumns(list, false);
        }

        // Appended last, so the flag column follows every price column.
        list.add(new PropertyPathTableColumnProvider(
                I18n.i18n("PriceHistoryForm.SetPriceAtSaleColumn", "Set at sale"),
                Boolean.TYPE,
                "setPriceAtSale"));

        return list;
    }

    /**
     * Adds one column per visible currency in the set's iteration order; the flag picks gross or
     * net titles and values.
     */
    private static void generatePriceColumns(List<TableColumnProvider> list, boolean grossPrice) {
        Set<Currency> currencies = OrganizationUnitSettings.getInstance().getVisibleCurrencies();
        for (Currency currency : currencies) {
            // The currency name becomes the column name, and the currency code fills the {0}
            // placeholder of the localized title.
            list.add(new PriceColumnProvider(
                    currency.getName(),
                    grossPrice ? I18n.i18n("PriceHistoryForm.GrossPriceColumn", "Gross price: {0}", new Object[]{currency.getCode()}) :
                            I18n.i18n("PriceHistoryForm.NetPriceColumn", "Net price: {0}", new Object[]{currency.getCode()}),
                    Money.class,
                    "price",
                    currency,
                    grossPrice
            ));

        }
    }

    /**
     * Column that ignores its property path for the value: it reads the gross or net price from
     * the row's CatalogProductPrice and converts it into the column's currency.
     */
    private static class PriceColumnProvider extends PropertyPathTableColumnProvider {

        private Currency currency;

        private boolean grossPrice;

        public PriceColumnProvider(String name, String title, Class dataClass, String propertyPath, Currency currency, boolean grossPrice) {
            super(name, title, dataClass, propertyPath);
            this.currency = currency;
            this.grossPrice = grossPrice;
        }

        @Override
        public Object getData(int rowIndex, Object object) {
            CatalogProductPrice catalogProductPrice = (CatalogProductPrice) object;
            // Rows must be CatalogProductPrice; a missing price stays null instead of being passed
            // to the converter.
            Money price = grossPrice ? catalogProductPrice.getGrossPrice() : catalogProductPrice.getNetPrice();
            return price == null ? null : CurrencyConverter.exchange(price, currency);
        }
    }


    /**
     * Dodamo globalni akcijski poslušalec, ki ga kličemo ob pritisku na katerikoli gumb v panelu
     * @param l akcijski poslušalec
     */
    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    /**
     * Odštejemo ActionListener od seznama poslušalcev.
     * @param l akcijski poslušalec
     */
    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * Vsem dolocenim ActionListener-jem podamo dogodek ob pritisku na tip gumba.
     * @param buttonName tip gumba
     */
    protected void fireActionPerformed(String buttonName) {
        final ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, buttonName);
        // getListeners returns a fresh array, so a listener removing itself during dispatch does
        // not disturb the loop; every listener receives the same event, whose command is the
        // button name.
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(e);
        }
    }


}
