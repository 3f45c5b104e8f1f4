/*
 * Builds a read-only table of order lines with its own filter, where each row is an
 * OrderLineSummary and each column is a PropertyPathTableColumnProvider bound by property path to
 * one of its getters. The constructor hands the column list and the filter to JTableAndEditForm,
 * and createEditForm supplies no form. Settings read when the columns are built decide whether the
 * barcode, service agent and initiator columns exist; otherwise a null stands in that slot of the
 * list. Rows hold plain values, with the discount and totals normalized in the constructor. The
 * delivery receiver text, dispatch dates and net unit price are derived on request, and the order
 * number, invoice number and delivery receiver cells link to Hibernate entities loaded through a
 * session passed in.
 */
package si.quasara.blagajna.accounting.gui;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.OrderLinkTableCellRenderer;
import si.quasara.blagajna.common.gui.PartyLinkTableCellRenderer;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PriceUtils;

/**
 * Read-only order lines list with its own filter.
 */
public abstract class StandaloneOrderLinesTable
        extends JTableAndEditForm<DummyForm<StandaloneOrderLinesTable.OrderLineSummary>, StandaloneOrderLinesTable.OrderLineSummary>
        implements BigForm {

    /**
     * The column list is rebuilt from the current settings for every new table, so a settings
     * change only shows up in tables constructed after it.
     */
    public StandaloneOrderLinesTable(String filterName, JFilter<OrderLineSummary> filter) {
        super(filterName, new JSuperTable(getTableColumnProviders()), filter,
                false, false, false, false);
    }

    @Override
    protected DummyForm<OrderLineSummary> createEditForm() {
        // No edit form is built for this list, so this always returns null.
        return null;
    }

    /**
     * List order is the column order. Each property path must match a getter on OrderLineSummary,
     * such as "dispatchFromDate" for getDispatchFromDate and "deliveryReceiverNameAndAddress" for
     * getDeliveryReceiverNameAndAddress. The service agent and initiator entries are built only
     * when Party.defaultParty().isQuasara() is true and are null otherwise. Quantity and both
     * total prices are marked summable; the unit prices and discount are not.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // Both settings are read once per call and only decide whether the barcode column is
        // built.
        boolean isUseBarcode = OrganizationUnitSettings.getInstance().isUseBarcode();
        boolean isBarcodeOnProductTypeOptionVisible = GlobalSettings.getInstance().isBarcodeOnProductTypeOptionVisible();
        PropertyPathTableColumnProvider barCodeColumnProvider;
        // Either flag is enough to add the barcode column. For example, a unit with isUseBarcode
        // false still gets the column when the global barcode-on-product-type option is visible.
        if (isBarcodeOnProductTypeOptionVisible || isUseBarcode) {
            barCodeColumnProvider = new PropertyPathTableColumnProvider
                    ("barCode", I18n.i18n("StandaloneOrderLinesTable.BarCodeColumn", "Barcode"), String.class, "barCode");
        } else {
            // The null keeps its slot between the code and quantity columns in the list below.
            barCodeColumnProvider = null;
        }
        return Arrays.asList
                (
                        new PropertyPathTableColumnProvider
                                ("orderNumber", I18n.i18n("StandaloneOrderLinesTable.PurchaseOrderNumberColumn", "Purchase Order Number"), DocumentNumber.class, "orderNumber",
                                        new OrderLinkTableCellRenderer<OrderLineSummary>() {
                                            // Both the order number column and the invoice number
                                            // column resolve their link to the row's Order, looked
                                            // up by orderId in the renderer's session.
                                            @Override
                                            protected Order getOrder(OrderLineSummary value, Session session) {
                                                return value.getOrder(session);
                                            }
                                        }),
                        new PropertyPathTableColumnProvider
                                ("invoiceNumber", I18n.i18n("StandaloneOrderLinesTable.InvoiceNumberColumn", "Invoice Number"), DocumentNumber.class, "invoiceNumber",
                                        new OrderLinkTableCellRenderer<OrderLineSummary>() {
                                            // Same lookup as the order number column, so an
                                            // invoice number cell also links to the Order rather
                                            // than to an Invoice.
                                            @Override
                                            protected Order getOrder(OrderLineSummary value, Session session) {
                                                return value.getOrder(session);
                                            }
                                        }),
                        new PropertyPathTableColumnProvider
                                ("dispatchFromDate", I18n.i18n("StandaloneOrderLinesTable.DispatchFromColumn", "Dispatch from"), Date.class, "dispatchFromDate",
                                        new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false),
                        new PropertyPathTableColumnProvider
                                ("dispatchToDate", I18n.i18n("StandaloneOrderLinesTable.DispatchToColumn", "Dispatch to"), Date.class, "dispatchToDate",
                                        new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false),
                        new PropertyPathTableColumnProvider
                                ("orderTimestamp", I18n.i18n("StandaloneOrderLinesTable.OrderTimestampColumn", "Order Date"), Date.class, "orderTimestamp"),
                        new PropertyPathTableColumnProvider
                                ("vendorName", I18n.i18n("StandaloneOrderLinesTable.VendorNameColumn", "Vendor Name"), String.class, "vendorName"),
                        new PropertyPathTableColumnProvider
                                ("salesAgentName", I18n.i18n("StandaloneOrderLinesTable.SalesAgentNameColumn", "Sales agent Name"), String.class, "salesAgentName"),
                        Party.defaultParty().isQuasara() ?
                                new PropertyPathTableColumnProvider
                                        ("serviceAgentName", I18n.i18n("StandaloneOrderLinesTable.ServiceAgentNameColumn", "Service agent Name"), String.class, "serviceAgentName")
                                : null,
                        Party.defaultParty().isQuasara() ?
                                new PropertyPathTableColumnProvider
                                        ("initiatorName", I18n.i18n("StandaloneOrderLinesTable.InitiatorNameColumn", "Initiator Name"), String.class, "initiatorName")
                                : null,
                        new PropertyPathTableColumnProvider
                                ("purchaserName", I18n.i18n("StandaloneOrderLinesTable.PurchaserNameColumn", "Purchaser Name"), String.class, "purchaserName"),
                        new PropertyPathTableColumnProvider
                                ("deliveryReceiverNameAndAddress", I18n.i18n("StandaloneOrderLinesTable.deliveryReceiverNameAndAddressColumn", "Delivery receiver"), String.class, "deliveryReceiverNameAndAddress",
                                        new PartyLinkTableCellRenderer<OrderLineSummary>() {
                                            // Links the combined receiver text to the Party whose
                                            // id the row carries.
                                            @Override
                                            protected Party getParty(OrderLineSummary value, Session session) {
                                                // Hibernate's load may return an uninitialized proxy
                                                // without querying. A missing row only surfaces as
                                                // an ObjectNotFoundException when the proxy is first
                                                // accessed.
                                                return (Party) session.load(Party.class, value.getDeliveryReceiverPartyId());
                                            }
                                        }),
                        new PropertyPathTableColumnProvider
                                ("productName", I18n.i18n("StandaloneOrderLinesTable.ProductNameColumn", "Product Name"), String.class, "productName"),
                        new PropertyPathTableColumnProvider
                                ("code", I18n.i18n("StandaloneOrderLinesTable.CodeColumn", "Code"), String.class, "code"),
                        barCodeColumnProvider,
                        new PropertyPathTableColumnProvider
                                ("quantity", I18n.i18n("StandaloneOrderLinesTable.QuantityColumn", "Quantity"), Quantity.class, "quantity").makeSummable(),
                        new PropertyPathTableColumnProvider
                                ("grossUnitPrice", I18n.i18n("StandaloneOrderLinesTable.GrossUnitPriceColumn", "Gross unit price"), Money.class, "grossUnitPrice"),
                        new PropertyPathTableColumnProvider
                                ("netUnitPrice", I18n.i18n("StandaloneOrderLinesTable.NetUnitPriceColumn", "Net unit price"), Money.class, "netUnitPrice"),
                        new PropertyPathTableColumnProvider
                                ("discount", I18n.i18n("StandaloneOrderLinesTable.DiscountColumn", "Discount"), String.class, "discount"),
                        new PropertyPathTableColumnProvider
                                ("netTotalPrice", I18n.i18n("StandaloneOrderLinesTable.NetTotalPriceColumn", "Net total price with discount"), Money.class, "netTotalPrice").makeSummable(),
                        new PropertyPathTableColumnProvider
                                ("grossTotalPrice", I18n.i18n("StandaloneOrderLinesTable.GrossTotalPriceColumn", "Gross total price with discount"), Money.class, "grossTotalPrice").makeSummable()
                );
    }

    /**
     * One table row as a flat value holder. Every field is set in the constructor, and only
     * initiatorName can change afterwards, through its setter.
     */
    public static class OrderLineSummary {

        private Date orderTimestamp;

        private DocumentNumber orderNumber;

        private DocumentNumber invoiceNumber;

        /**
         * A single interval backs both dispatch columns; when it is null both dates are null.
         */
        private DateTimeInterval dispatchDateInterval;

        private String vendorName;

        private String purchaserName;

        private String salesAgentName;

        private String serviceAgentName;

        private String initiatorName;

        /**
         * Boxed, so it can be null. It feeds only the party link renderer, not the displayed text.
         */
        private Long deliveryReceiverPartyId;

        /**
         * Name, address, post and state are kept separately and joined only by
         * getDeliveryReceiverNameAndAddress.
         */
        private String deliveryReceiverName;

        private String deliveryReceiverAddress;

        private String deliveryReceiverPost;

        private String deliveryReceiverState;

        private String productName;

        private Quantity quantity;

        private String barCode;

        private String code;

        private Money grossUnitPrice;

        private Money netTotalPrice;

        private Money grossTotalPrice;

        /**
         * Never null after construction, because a null input becomes a default Discount.
         */
        private Discount discount;

        /**
         * Only the key is kept, so the Order is fetched from whichever session a renderer supplies
         * instead of being held by the row.
         */
        private long orderId;

        /**
         * Decides how getNetUnitPrice works: with null, the gross unit price is shown as net.
         */
        private TaxOnLine taxOnLine;

        /**
         * Shorter form that delegates with invoice number, dispatch interval, discount, both
         * totals, service agent name and tax all null. Rows built this way therefore show blank
         * dispatch dates, a default Discount, and a net unit price equal to the gross one.
         */
        public OrderLineSummary(long orderId, Date documentTimestamp, DocumentNumber orderNumber, String vendorName, String purchaserName, String salesAgentName, String initiatorName,
                                Long deliveryReceiverPartyId,
                                String deliveryReceiverName, String deliveryReceiverAddress, String deliveryReceiverPost, String deliveryReceiverState,
                                String productName, Quantity quantity, String barCode, String code,
                                Money grossUnitPrice
        ) {
            this(orderId, documentTimestamp, orderNumber, null, null, vendorName, purchaserName, salesAgentName, initiatorName, deliveryReceiverPartyId, deliveryReceiverName, deliveryReceiverAddress, deliveryReceiverPost, deliveryReceiverState, productName, quantity, barCode, code, grossUnitPrice, null, null, null, null, null);
        }

        /**
         * The documentTimestamp parameter is stored as orderTimestamp, which the "Order Date"
         * column reads.
         */
        public OrderLineSummary(long orderId, Date documentTimestamp, DocumentNumber orderNumber, DocumentNumber invoiceNumber, DateTimeInterval dispatchDateInterval, String vendorName, String purchaserName, String salesAgentName, String initiatorName,
                                Long deliveryReceiverPartyId,
                                String deliveryReceiverName, String deliveryReceiverAddress, String deliveryReceiverPost, String deliveryReceiverState,
                                String productName, Quantity quantity, String barCode, String code,
                                Money grossUnitPrice, BigDecimal discount, BigDecimal netTotalPrice, BigDecimal grossTotalPrice,
                                String serviceAgentName, TaxOnLine taxOnLine) {
            this.orderTimestamp = documentTimestamp;
            this.orderNumber = orderNumber;
            this.invoiceNumber = invoiceNumber;
            this.dispatchDateInterval = dispatchDateInterval;
            this.vendorName = vendorName;
            this.purchaserName = purchaserName;
            this.salesAgentName = salesAgentName;
            this.serviceAgentName = serviceAgentName;
            this.initiatorName = initiatorName;
            this.deliveryReceiverPartyId = deliveryReceiverPartyId;
            this.deliveryReceiverName = deliveryReceiverName;
            this.deliveryReceiverAddress = deliveryReceiverAddress;
            this.deliveryReceiverPost = deliveryReceiverPost;
            this.deliveryReceiverState = deliveryReceiverState;
            this.productName = productName;
            this.quantity = quantity;
            this.barCode = barCode;
            this.code = code;
            this.grossUnitPrice = grossUnitPrice;
            // Rounds the discount to two decimals, half up, before wrapping it. For example 12.345
            // becomes 12.35 and 12.344 becomes 12.34; null gives an empty Discount.
            this.discount = discount == null ? new Discount() : new Discount(discount.setScale(2, BigDecimal.ROUND_HALF_UP));
            this.orderId = orderId;
            // Both totals arrive as BigDecimal and are stored as Money through Money.valueOf. The
            // getters return these converted values without further rounding.
            this.netTotalPrice = Money.valueOf(netTotalPrice);
            this.grossTotalPrice = Money.valueOf(grossTotalPrice);
            this.taxOnLine = taxOnLine;
        }

        public Date getOrderTimestamp() {
            return orderTimestamp;
        }

        public DocumentNumber getOrderNumber() {
            return orderNumber;
        }

        public String getVendorName() {
            return vendorName;
        }

        public String getPurchaserName() {
            return purchaserName;
        }

        public String getProductName() {
            return productName;
        }

        public Quantity getQuantity() {
            return quantity;
        }

        public String getBarCode() {
            return barCode;
        }

        public String getCode() {
            return code;
        }

        public String getDeliveryReceiverName() {
            return deliveryReceiverName;
        }

        public String getDeliveryReceiverAddress() {
            return deliveryReceiverAddress;
        }

        public String getDeliveryReceiverPost() {
            return deliveryReceiverPost;
        }

        public String getDeliveryReceiverState() {
            return deliveryReceiverState;
        }

        /**
         * Joins the non-empty parts as "name, address, post state". For example "Receiver", "Main
         * 1", "1000", "SI" gives "Receiver, Main 1, 1000 SI". Each part is skipped when null or
         * empty, and its separator is appended with it. A row with no name therefore starts with
         * ", ", and a row with all four parts empty yields "".
         */
        public String getDeliveryReceiverNameAndAddress() {
            StringBuilder deliveryReceiver = new StringBuilder();
            if (getDeliveryReceiverName() != null && !getDeliveryReceiverName().isEmpty()) {
                deliveryReceiver.append(getDeliveryReceiverName());
            }
            if (getDeliveryReceiverAddress() != null && !getDeliveryReceiverAddress().isEmpty()) {
                deliveryReceiver.append(", ").append(getDeliveryReceiverAddress());
            }
            if (getDeliveryReceiverPost() != null && !getDeliveryReceiverPost().isEmpty()) {
                deliveryReceiver.append(", ").append(getDeliveryReceiverPost());
            }
            if (getDeliveryReceiverState() != null && !getDeliveryReceiverState().isEmpty()) {
                // The state follows the post with a space, not a comma.
                deliveryReceiver.append(" ").append(getDeliveryReceiverState());
            }
            return deliveryReceiver.toString();
        }

        public DocumentNumber getInvoiceNumber() {
            return invoiceNumber;
        }

        /**
         * Exposes the interval's start under the "dispatchFromDate" property path used by the
         * column.
         */
        public Date getDispatchFromDate() {
            // Rows built without an interval, including every row from the shorter constructor,
            // get null here.
            if (dispatchDateInterval == null) {
                return null;
            }
            return dispatchDateInterval.getFromDate();
        }

        /**
         * Same null rule as getDispatchFromDate, but for the interval's end.
         */
        public Date getDispatchToDate() {
            if (dispatchDateInterval == null) {
                return null;
            }
            return dispatchDateInterval.getToDate();
        }

        public Money getGrossUnitPrice() {
            return grossUnitPrice;
        }

        /**
         * Not stored but derived on each call. Without a tax line the gross unit price is returned
         * as is. With one, PriceUtils.convertToNet removes the tax using taxOnLine.getMathValue(),
         * and the result is rounded.
         */
        public Money getNetUnitPrice() {
            if (taxOnLine == null) {
                return grossUnitPrice;
            } else {
                return PriceUtils.convertToNet(grossUnitPrice, taxOnLine.getMathValue()).round();
            }
        }

        public Discount getDiscount() {
            return discount;
        }

        public Money getNetTotalPrice() {
            return netTotalPrice;
        }

        public Money getGrossTotalPrice() {
            return grossTotalPrice;
        }

        public String getSalesAgentName() {
            return salesAgentName;
        }

        public String getServiceAgentName() {
            return serviceAgentName;
        }

        /**
         * Hibernate's get queries by orderId and returns null when no Order has that id. The
         * session must be open, and the result belongs to that session.
         */
        public Order getOrder(Session session) {
            return (Order) session.get(Order.class, orderId);
        }

        /**
         * Goes through getOrder and returns the order's valid invoice, so it needs the same open
         * session.
         */
        public Invoice getInvoice(Session session) {
            return getOrder(session).getValidInvoice();
        }

        public String getInitiatorName() {
            return initiatorName;
        }

        /**
         * Only setter on the row. It changes what the initiator column shows for this row.
         */
        public void setInitiatorName(String initiatorName) {
            this.initiatorName = initiatorName;
        }

        /**
         * Read by the delivery receiver link renderer; it may be null because the field is a boxed
         * Long.
         */
        public Long getDeliveryReceiverPartyId() {
            return deliveryReceiverPartyId;
        }
    }
}
