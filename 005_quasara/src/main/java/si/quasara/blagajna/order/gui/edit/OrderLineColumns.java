/*
 * Builds the column providers for a table of order lines, one static factory per column, and each
 * call returns a new instance. Every column gets a key, a header from I18n.i18n and a value class.
 * Computed amounts use a subclass whose getData casts the row to OrderLine and calls a getter. The
 * other columns pass a property path that PropertyPathTableColumnProvider reads from the row.
 * Visibility and summing are set by the chained make calls on AbstractTableColumnProvider.
 */
package si.quasara.blagajna.order.gui.edit;

import java.math.BigDecimal;
import java.util.Date;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

public class OrderLineColumns {

    /**
     * This is the only public factory in the class; callers outside the package reach the other
     * columns only through this package.
     */
    public static TableColumnProvider taxTotalColumn() {
        return new TaxTotalColumn();
    }


    /**
     * This is a named class rather than an anonymous one, but it is set up the same way: the
     * constructor hides it by default and marks it summable.
     */
    private static class TaxTotalColumn extends AbstractTableColumnProvider {
        public TaxTotalColumn() {
            super("taxTotal", I18n.i18n("OrderLines.TaxTotalColumn", "Tax total"), Money.class);
            makeInvisibleByDefault();
            makeSummable();
        }

        @Override
        public Object getData(int rowIndex, Object object) {
            // This cast expects every row object to be an OrderLine; any other type throws
            // ClassCastException. rowIndex is not used.
            return ((OrderLine) object).getTaxTotal();
        }
    }


    static AbstractTableColumnProvider grossTotalColumn() {
        // The caller gets back the provider that the chained makeSummable() returns. Unlike the
        // tax and net total columns, this one is not hidden by default.
        return new AbstractTableColumnProvider("grossTotal", I18n.i18n("OrderLines.GrossTotalPriceColumn", "Gross total"), Money.class) {
            @Override
            public Object getData(int rowIndex, Object object) {
                return ((OrderLine) object).getGrossTotalWithOnlyOrderLineDiscount();
            }
        }.makeSummable();
    }

    static AbstractTableColumnProvider netTotalWithOnlyOrderLineDiscountColumn() {
        // Both chained calls run before the provider is returned, so the column starts hidden but
        // can still be summed.
        return new AbstractTableColumnProvider("netTotalWithOnlyOrderLineDiscount", I18n.i18n("OrderLines.totalNetPriceIncludingDiscountAndAdditionalCharges", "Total net price including discount and additional charges"), Money.class) {
            @Override
            public Object getData(int rowIndex, Object object) {
                return ((OrderLine) object).getNetTotalWithOnlyOrderLineDiscount();
            }
        }.makeInvisibleByDefault().makeSummable();
    }

    static PropertyPathTableColumnProvider discountColumn() {
        // The discount is read through the path "discount" rather than a getData override, so no
        // OrderLine cast appears here.
        return new PropertyPathTableColumnProvider("discount", I18n.i18n("OrderLines.DiscountColumn", "Discount"), Discount.class, "discount");
    }

    static PropertyPathTableColumnProvider commentColumn() {
        return new PropertyPathTableColumnProvider("comment", I18n.i18n("OrderLines.CommentColumn", "Comment"), String.class, "comment");
    }

    static PropertyPathTableColumnProvider inventoryColumn() {
        // The path "inventory.name" walks from the line to its inventory and shows only that name,
        // hence the String value class.
        return new PropertyPathTableColumnProvider("inventory", I18n.i18n("OrderLines.InventoryColumn", "Inventory"), String.class, "inventory.name", false);
    }

    static PropertyPathTableColumnProvider deliveryReceiverColumn() {
        return new PropertyPathTableColumnProvider("deliveryReceiver", I18n.i18n("OrderLines.DeliveryReceiverColumn", "Delivery Receiver"), PartySummary.class, "deliveryReceiver.name", false);
    }

    static PropertyPathTableColumnProvider expectedDeliveryDateColumn() {
        // The date format is looked up when this factory runs and is baked into the renderer of
        // the returned column.
        return new PropertyPathTableColumnProvider("expectedDeliveryDate", I18n.i18n("OrderLines.ExpectedDeliveryDateColumn", "Expected Delivery Date"), Date.class, "expectedDeliveryDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false);
    }

    static PropertyPathTableColumnProvider grossUnitPriceColumn() {
        // This column uses the price rounded to calculation precision, not a raw unit price.
        return new PropertyPathTableColumnProvider("grossUnitPrice", I18n.i18n("OrderLines.GrossUnitPriceColumn", "Gross Unit Price"), Money.class, "grossUnitPriceRoundedToCalculation");
    }

    static  PropertyPathTableColumnProvider taxPercentageColumn() {
        // The key is "tax", but the value is the BigDecimal percentage read from
        // taxOnLine.percentage.
        return  new PropertyPathTableColumnProvider("tax", I18n.i18n("OrderLines.TaxColumn", "Tax"), BigDecimal.class, "taxOnLine.percentage", new MgTableCellRenderer(" %", 4));
    }

    static TableColumnProvider netUnitPriceColumn() {
        // This column uses a getData override, like the totals, instead of a property path. No
        // make call is chained onto it.
        return new AbstractTableColumnProvider("netUnitPrice", I18n.i18n("OrderLines.NetUnitPriceColumn", "Net Unit Price"), Money.class) {
            @Override
            public Object getData(int rowIndex, Object object) {
                return ((OrderLine) object).getNetUnitPriceRoundedToCalculation();
            }
        };
    }

    static PropertyPathTableColumnProvider pointsColumn() {
        return new PropertyPathTableColumnProvider("points", I18n.i18n("OrderLines.PointsColumn", "Points"), BigDecimal.class, "points", false);
    }

    static  PropertyPathTableColumnProvider quantityAmountColumn() {
        // GlobalSettings is asked for the minimum fraction digits at build time, so the renderer
        // keeps the value current at that moment.
        return new  PropertyPathTableColumnProvider("amountOrdered", I18n.i18n("OrderLines.AmountOrderedColumn", "Amount Ordered"), BigDecimal.class, "quantity.amount", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits()));
    }

    static PropertyPathTableColumnProvider descriptionColumn() {
        return new PropertyPathTableColumnProvider("description", I18n.i18n("OrderLines.DescriptionColumn", "Description"), String.class, "description", false);
    }

    static PropertyPathTableColumnProvider productBarCodeColumn() {
        return new PropertyPathTableColumnProvider("barCode", I18n.i18n("OrderLines.BarCodeColumn", "Bar code"), String.class, "productType.barcode", false);
    }

    static PropertyPathTableColumnProvider productCodeColumn() {
        // The path walks into the line's productType, whereas productNameColumn reads productName
        // directly from the line.
        return new PropertyPathTableColumnProvider("productCode", I18n.i18n("OrderLines.ProductTypeCodeColumn", "Product Code"), String.class, "productType.code");
    }

    static PropertyPathTableColumnProvider productNameColumn() {
        return new PropertyPathTableColumnProvider("productName", I18n.i18n("OrderLines.ProductTypeNameColumn", "Product Type"), String.class, "productName");
    }

    static PropertyPathTableColumnProvider serviceAgentName() {
        // The three-step path goes from the line's serviceAgent to its party and then to the name.
        return new PropertyPathTableColumnProvider("serviceAgentName", I18n.i18n("OrderLines.ServiceAgentNameColumn", "Service agent"), String.class, "serviceAgent.party.name");
    }
}
