/*
 * Displays order lines in a three-column table of product name, ordered amount and gross total
 * after both discounts, each value read from the line through a property path.
 */
package si.quasara.blagajna.order.gui.edit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.gui.renderer.MgTableCellRenderer;

public class OrderLinesTable extends JSuperTable {

    public OrderLinesTable() {
        super(getOrderLinesTableColumnProviders());
    }

    /**
     * The amount column is formatted with the minimum fraction digits taken from the global
     * settings when the columns are built, and the total column is marked summable.
     */
    public static List<? extends TableColumnProvider> getOrderLinesTableColumnProviders() {

        return Arrays.asList(

            new PropertyPathTableColumnProvider(
              "productName",
              I18n.i18n("InvoiceEventForm.OrderLinesTable.ProductNameColumn", "Product"),
              String.class,
              "productName"),

            new PropertyPathTableColumnProvider(
              "amountOrdered",
              I18n.i18n("InvoiceEventForm.OrderLinesTable.AmountOrderedColumn", "Amount Ordered"),
              BigDecimal.class,
              "quantity.amount",
              new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())),

            new PropertyPathTableColumnProvider(
              "totalAmount",
              I18n.i18n("InvoiceEventForm.OrderLinesTable.TotalAmountColumn", "Total amount"),
              Money.class,
              "grossTotalWithBothDiscounts")
                .makeSummable()
          );
	}

    /**
     * Each call wraps the given list in a new list model instead of changing the model already
     * installed.
     */
    public void updateTable(List<OrderLine> orderLines) {

        setListModel(new MutableListModelListImpl<OrderLine>(orderLines));
    }
}
