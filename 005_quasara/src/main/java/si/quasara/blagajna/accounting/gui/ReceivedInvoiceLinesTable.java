/*
 * A table of received-invoice lines built on JTableAndEditForm, with DummyForm as its edit-form
 * type and ReceivedInvoiceLinesFilterForm as its filter. Rows are ReceivedInvoiceLineSummary
 * objects, which the filter's HQL constructor expression creates. Most columns are
 * PropertyPathTableColumnProviders keyed by summary property names. Two custom providers format
 * the bookkeeping account and the VAT rate, handling the nulls that the query's left joins can
 * produce. The order number column uses an OrderLinkTableCellRenderer, which loads the full Order
 * through the session from the row's order id.
 */
package si.quasara.blagajna.accounting.gui;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.OrderLinkTableCellRenderer;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;

public class ReceivedInvoiceLinesTable extends JTableAndEditForm<DummyForm<ReceivedInvoiceLinesTable.ReceivedInvoiceLineSummary>, ReceivedInvoiceLinesTable.ReceivedInvoiceLineSummary> {

    public ReceivedInvoiceLinesTable() {
        // The title has an English fallback; the table, filter and boolean flags are passed
        // straight to JTableAndEditForm.
        super(
                I18n.i18n("ReceivedInvoiceLinesTableForm.Title", "Received invoices bookkeeping accounts"),
                new JSuperTable(getColumnProviders()),
                new ReceivedInvoiceLinesFilterForm(),
                false,
                false,
                false, false);
    }

    /**
     * Static because it runs inside the super(...) call, before the instance exists.
     */
    private static List<? extends TableColumnProvider> getColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider(
                        "orderNumner",
                        I18n.i18n("StandaloneOrderLinesTable.PurchaseOrderNumberColumn", "Purchase Order Number"),
                        DocumentNumber.class,
                        "orderNumber",
                        new OrderLinkTableCellRenderer<ReceivedInvoiceLineSummary>() {
                            @Override
                            protected Order getOrder(ReceivedInvoiceLineSummary value, Session session) {
                                // Resolves the row's Order by id through the session the renderer
                                // supplies.
                                return value.getOrder(session);
                            }
                        }
                ),
                new PropertyPathTableColumnProvider(
                        "receivedInvoiceNumber",
                        I18n.i18n("StandaloneOrderLinesTable.InvoiceNumberColumn", "Invoice Number"),
                        DocumentNumber.class,
                        "receivedInvoiceNumber"
                ),
                new PropertyPathTableColumnProvider(
                        "vendorName",
                        I18n.i18n("StandaloneOrderLinesTable.VendorNameColumn", "Vendor Name"),
                        String.class,
                        "vendorName"
                ),
                new PropertyPathTableColumnProvider(
                        "receiverName",
                        I18n.i18n("StandaloneOrderLinesTable.deliveryReceiverNameAndAddressColumn", "Delivery receiver"),
                        String.class,
                        "receiverName"
                ),
                new PropertyPathTableColumnProvider(
                        "productName",
                        I18n.i18n("StandaloneOrderLinesTable.ProductNameColumn", "Product Name"),
                        String.class,
                        "productName"
                ),
                new PropertyPathTableColumnProvider(
                        "quantity",
                        I18n.i18n("StandaloneOrderLinesTable.QuantityColumn", "Quantity"),
                        Quantity.class,
                        "quantity"
                ),
                new PropertyPathTableColumnProvider(
                        "netUnitPrice",
                        I18n.i18n("StandaloneOrderLinesTable.NetUnitPrice", "Net unit price"),
                        Money.class,
                        "netUnitPrice"
                ),
                new VatRateColumnProvider(),
                new PropertyPathTableColumnProvider(
                        "vatDeductable",
                        "DDV je možno odbiti",
                        Boolean.class,
                        "vatDeductable"
                ),
                new PropertyPathTableColumnProvider(
                        "discount",
                        I18n.i18n("StandaloneOrderLinesTable.DiscountColumn", "Discount"),
                        Discount.class,
                        "discount"
                ),
                new PropertyPathTableColumnProvider(
                        "grossTotal",
                        I18n.i18n("StandaloneOrderLinesTable.GrossTotalPriceColumn", "Gross total price with discount"),
                        Money.class,
                        "grossTotal"
                ),
                new BookKeepingAccountColumnProvider()
        );
    }

    /**
     * Value holder built by the filter query's constructor expression; it has getters and no
     * setters, and it wraps both monetary amounts in Money.
     */
    public static class ReceivedInvoiceLineSummary {

        private Long id;
        /**
         * Kept only so getOrder can load the Order on demand; it has no getter.
         */
        private Long orderId;
        private DocumentNumber orderNumber;
        private DocumentNumber receivedInvoiceNumber;
        private String vendorName;
        private String receiverName;
        private String productName;
        private Quantity quantity;
        private Money netUnitPrice;
        /**
         * Null when the line has no tax type, because of the left join; VatRateColumnProvider then
         * shows "Not taxable".
         */
        private BigDecimal vatRatePercentage;
        private boolean vatDeductable;
        private Discount discount;
        private Money grossTotal;
        /**
         * Null when the line has no bookkeeping account, because of the left join;
         * BookKeepingAccountColumnProvider then shows an empty string.
         */
        private BookKeepingAccount konto;

        /**
         * Parameter order follows the HQL SELECT list, not the field order: grossTotal comes right
         * after netUnitPrice and before vatRatePercentage. Both amounts arrive as BigDecimal and
         * are converted with Money.valueOf.
         */
        public ReceivedInvoiceLineSummary(Long id, Long orderId, DocumentNumber orderNumber, DocumentNumber receivedInvoiceNumber, String vendorName, String receiverName, String productName, Quantity quantity, BigDecimal netUnitPrice, BigDecimal grossTotal, BigDecimal vatRatePercentage, boolean vatDeductable, Discount discount, BookKeepingAccount konto) {
            this.id = id;
            this.orderId = orderId;
            this.orderNumber = orderNumber;
            this.receivedInvoiceNumber = receivedInvoiceNumber;
            this.vendorName = vendorName;
            this.receiverName = receiverName;
            this.productName = productName;
            this.quantity = quantity;
            this.netUnitPrice = Money.valueOf(netUnitPrice);
            this.grossTotal = Money.valueOf(grossTotal);
            this.vatRatePercentage = vatRatePercentage;
            this.vatDeductable = vatDeductable;
            this.discount = discount;
            this.konto = konto;
        }

        public Long getId() {
            return id;
        }

        public DocumentNumber getOrderNumber() {
            return orderNumber;
        }

        public DocumentNumber getReceivedInvoiceNumber() {
            return receivedInvoiceNumber;
        }

        public String getVendorName() {
            return vendorName;
        }

        public String getReceiverName() {
            return receiverName;
        }

        public String getProductName() {
            return productName;
        }

        public Quantity getQuantity() {
            return quantity;
        }

        public Money getNetUnitPrice() {
            return netUnitPrice;
        }

        public BigDecimal getVatRatePercentage() {
            return vatRatePercentage;
        }

        public boolean isVatDeductable() {
            return vatDeductable;
        }

        public Discount getDiscount() {
            return discount;
        }

        public Money getGrossTotal() {
            return grossTotal;
        }

        public BookKeepingAccount getKonto() {
            return konto;
        }

        public Order getOrder(Session session) {
            // Queries the session on every call; Hibernate's Session.get returns null when no
            // Order has this id.
            return (Order) session.get(Order.class, orderId);
        }
    }

    /**
     * Shows the account as code, a space, then name, e.g. code 4000 and name Material give "4000
     * Material"; it shows an empty string when there is no account.
     */
    private static class BookKeepingAccountColumnProvider extends AbstractTableColumnProvider {

        public BookKeepingAccountColumnProvider() {
            // The column key is "konto", with a String type to match the text that getData builds.
            super("konto", I18n.i18n("StandaloneOrderLinesTable.BookKeepingAccount", "Konto"), String.class);
        }

        @Override
        public Object getData(int rowIndex, Object modelObject) {
            // The cast assumes every row model is a ReceivedInvoiceLineSummary, which is the
            // table's row type.
            ReceivedInvoiceLineSummary summary = (ReceivedInvoiceLineSummary) modelObject;
            if (summary.getKonto() != null) {
                return summary.getKonto().getCode() + " " + summary.getKonto().getName();
            }
            return "";
        }
    }

    /**
     * Shows the VAT percentage, or a translated "Not taxable" label when the line's tax type was
     * missing from the join.
     */
    private static class VatRateColumnProvider extends AbstractTableColumnProvider {

        public VatRateColumnProvider() {
            super("vatRatePercentage", I18n.i18n("StandaloneOrderLinesTable.VatRatePercentage", "VAT rate"), String.class);
        }

        @Override
        public Object getData(int rowIndex, Object modelObject) {
            ReceivedInvoiceLineSummary summary = (ReceivedInvoiceLineSummary) modelObject;
            // Reads the private field directly, which the nested class may do within the outer
            // class; it returns the raw BigDecimal when a rate is present.
            if (summary.vatRatePercentage == null) {
                return I18n.i18n("StandaloneOrderLinesTable.NotTaxable", "Not taxable");
            } else {
                return summary.vatRatePercentage;
            }
        }
    }
}
