/*
 * Abstract read-only table of order line summaries; a subclass supplies the title and the filter
 * that fills the rows. The column set is built once per construction from the current settings. A
 * column that is switched off appears as a null entry in the provider list. Each row is an
 * OrderLineSummary holding flat values from its constructor, plus ids used by link renderers.
 * Those renderers resolve the Order or Party lazily through a Hibernate session when a cell is
 * drawn. Quantity, net total and gross total are summable columns.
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
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

/**
 * Rows are OrderLineSummary values, and the edit form type is a DummyForm over them because no
 * real editor is created.
 */
public abstract class StandaloneOrderLinesTable extends JTableAndEditForm<DummyForm<StandaloneOrderLinesTable.OrderLineSummary>, StandaloneOrderLinesTable.OrderLineSummary> implements BigForm {

    public StandaloneOrderLinesTable(String title, JFilter<OrderLineSummary> filter) {
        super(title,
              new JSuperTable(getTableColumnProviders()),
              filter,
              false,
              false,
              false,
              false);
    }

    @Override
    protected DummyForm<OrderLineSummary> createEditForm() {
        // Returns null, so no edit form instance is ever made for these rows.
        return null;
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // Settings are read on every call, which happens once per table construction. A change to
        // these settings affects only tables created afterwards.
        boolean isUseBarcode = OrganizationUnitSettings.getInstance().isUseBarcode();
        boolean isBarcodeOnProductTypeOptionVisible = GlobalSettings.getInstance().isBarcodeOnProductTypeOptionVisible();
        // The barcode column exists when either setting is on. For example, with barcodes unused
        // but the product type option visible, it is created; with both off, it is null.
        PropertyPathTableColumnProvider barCodeColumnProvider =
                !(isBarcodeOnProductTypeOptionVisible || isUseBarcode)
                        ? null : new PropertyPathTableColumnProvider("barCode",
                        I18n.i18n("StandaloneOrderLinesTable.BarCodeColumn", "Barcode"),
                        String.class,
                        "barCode");
        // Entries are positional. The barcode, service agent and initiator slots can hold null
        // when their column is switched off.
        return Arrays.asList(new PropertyPathTableColumnProvider("orderNumber",
                        I18n.i18n("StandaloneOrderLinesTable.PurchaseOrderNumberColumn", "Purchase Order Number"),
                        DocumentNumber.class,
                        "orderNumber",
                        new OrderLinkTableCellRenderer<OrderLineSummary>() {
                            @Override
                            protected Order getOrder(OrderLineSummary value, Session session) {
                                return value.getOrder(session);
                            }
                        }),
                new PropertyPathTableColumnProvider("invoiceNumber",
                        I18n.i18n("StandaloneOrderLinesTable.InvoiceNumberColumn", "Invoice Number"),
                        DocumentNumber.class,
                        "invoiceNumber",
                        new OrderLinkTableCellRenderer<OrderLineSummary>() {
                            @Override
                            protected Order getOrder(OrderLineSummary value, Session session) {
                                return value.getOrder(session);
                            }
                        }),
                new PropertyPathTableColumnProvider("dispatchFromDate",
                        I18n.i18n("StandaloneOrderLinesTable.DispatchFromColumn", "Dispatch from"),
                        Date.class,
                        "dispatchFromDate",
                        new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)),
                        false),
                new PropertyPathTableColumnProvider("dispatchToDate",
                        I18n.i18n("StandaloneOrderLinesTable.DispatchToColumn", "Dispatch to"),
                        Date.class,
                        "dispatchToDate",
                        new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)),
                        false),
                new PropertyPathTableColumnProvider("orderTimestamp",
                        I18n.i18n("StandaloneOrderLinesTable.OrderTimestampColumn", "Order Date"),
                        Date.class,
                        "orderTimestamp"),
                new PropertyPathTableColumnProvider("vendorName",
                        I18n.i18n("StandaloneOrderLinesTable.VendorNameColumn", "Vendor Name"),
                        String.class,
                        "vendorName"),
                new PropertyPathTableColumnProvider("salesAgentName",
                        I18n.i18n("StandaloneOrderLinesTable.SalesAgentNameColumn", "Sales agent Name"),
                        String.class,
                        "salesAgentName"),
                Party.defaultParty().isQuasara() ? new PropertyPathTableColumnProvider("serviceAgentName",
                        I18n.i18n("StandaloneOrderLinesTable.ServiceAgentNameColumn", "Service agent Name"),
                        String.class,
                        "serviceAgentName") : null,
                Party.defaultParty().isQuasara() ? new PropertyPathTableColumnProvider("initiatorName",
                        I18n.i18n("StandaloneOrderLinesTable.InitiatorNameColumn", "Initiator Name"),
                        String.class,
                        "initiatorName") : null,
                new PropertyPathTableColumnProvider("purchaserName",
                        I18n.i18n("StandaloneOrderLinesTable.PurchaserNameColumn", "Purchaser Name"),
                        String.class,
                        "purchaserName"),
                new PropertyPathTableColumnProvider("deliveryReceiverNameAndAddress",
                        I18n.i18n("StandaloneOrderLinesTable.deliveryReceiverNameAndAddressColumn", "Delivery receiver"),
                        String.class,
                        "deliveryReceiverNameAndAddress",
                        new PartyLinkTableCellRenderer<OrderLineSummary>() {
                            @Override
                            protected Party getParty(OrderLineSummary value, Session session) {
                                // session.load returns a Party for the id without necessarily
                                // querying at once.
                                return (Party) session.load(Party.class, value.getDeliveryReceiverPartyId());
                            }
                        }),
                new PropertyPathTableColumnProvider("productName",
                        I18n.i18n("StandaloneOrderLinesTable.ProductNameColumn", "Product Name"),
                        String.class,
                        "productName"),
                new PropertyPathTableColumnProvider("code",
                        I18n.i18n("StandaloneOrderLinesTable.CodeColumn", "Code"),
                        String.class,
                        "code"),
                barCodeColumnProvider,
                new PropertyPathTableColumnProvider("quantity",
                        I18n.i18n("StandaloneOrderLinesTable.QuantityColumn", "Quantity"),
                        Quantity.class,
                        "quantity").makeSummable(),
                new PropertyPathTableColumnProvider("grossUnitPrice",
                        I18n.i18n("StandaloneOrderLinesTable.GrossUnitPriceColumn", "Gross unit price"),
                        Money.class,
                        "grossUnitPrice"),
                new PropertyPathTableColumnProvider("discount",
                        I18n.i18n("StandaloneOrderLinesTable.DiscountColumn", "Discount"),
                        String.class,
                        "discount"),
                new PropertyPathTableColumnProvider("netTotalPrice",
                        I18n.i18n("StandaloneOrderLinesTable.NetTotalPriceColumn", "Net total price with discount"),
                        Money.class,
                        "netTotalPrice").makeSummable(),
                new PropertyPathTableColumnProvider("grossTotalPrice",
                        I18n.i18n("StandaloneOrderLinesTable.GrossTotalPriceColumn", "Gross total price with discount"),
                        Money.class,
                        "grossTotalPrice").makeSummable()
        );
    }

    /**
     * Flat row value built from query results. Every field except initiatorName is set only in the
     * constructor.
     */
    public static class OrderLineSummary {

        private Date orderTimestamp;
        private DocumentNumber orderNumber;
        private DocumentNumber invoiceNumber;
        /**
         * Can be null, as with the short constructor; the dispatch date getters then return null.
         */
        private DateTimeInterval dispatchDateInterval;

        private String vendorName;
        private String purchaserName;
        private String salesAgentName;
        private String serviceAgentName;
        private String initiatorName;
        /**
         * Boxed Long, so a row may have no delivery receiver party.
         */
        private Long deliveryReceiverPartyId;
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
        private Discount discount;
        /**
         * Used by getOrder to fetch the Order in the caller's session.
         */
        private long orderId;

        /**
         * Short form without invoice data. It passes null for invoice number, dispatch interval,
         * discount, both totals and service agent name. The full constructor turns that null
         * discount into an empty Discount.
         */
        public OrderLineSummary(long orderId,
                                Date documentTimestamp,
                                DocumentNumber orderNumber,
                                String vendorName,
                                String purchaserName,
                                String salesAgentName,
                                String initiatorName,
                                Long deliveryReceiverPartyId,
                                String deliveryReceiverName,
                                String deliveryReceiverAddress,
                                String deliveryReceiverPost,
                                String deliveryReceiverState,
                                String productName,
                                Quantity quantity,
                                String barCode,
                                String code,
                                Money grossUnitPrice) {
            // documentTimestamp here ends up in orderTimestamp.
            this(orderId, documentTimestamp, orderNumber, null, null, vendorName, purchaserName, salesAgentName, initiatorName, deliveryReceiverPartyId,
                    deliveryReceiverName, deliveryReceiverAddress, deliveryReceiverPost, deliveryReceiverState, productName, quantity, barCode, code,
                    grossUnitPrice, null, null,null, null);
        }

        /**
         * Totals and discount arrive as BigDecimal and are converted to Money and Discount here.
         * The service agent name is the last argument, not next to the other agent names.
         */
        public OrderLineSummary(long orderId,
                                Date documentTimestamp,
                                DocumentNumber orderNumber,
                                DocumentNumber invoiceNumber,
                                DateTimeInterval dispatchDateInterval,
                                String vendorName,
                                String purchaserName,
                                String salesAgentName,
                                String initiatorName,
                                Long deliveryReceiverPartyId,
                                String deliveryReceiverName,
                                String deliveryReceiverAddress,
                                String deliveryReceiverPost,
                                String deliveryReceiverState, String productName,
                                Quantity quantity,
                                String barCode,
                                String code,
                                Money grossUnitPrice,
                                BigDecimal discount,
                                BigDecimal netTotalPrice,
                                BigDecimal grossTotalPrice,
                                String serviceAgentName) {
            orderTimestamp = documentTimestamp;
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
            // A null discount becomes an empty Discount. Otherwise it is rounded to two decimals
            // half-up, for example 12.345 becomes 12.35 and 12.344 becomes 12.34.
            this.discount = discount == null ? new Discount() : new Discount(discount.setScale(2, BigDecimal.ROUND_HALF_UP));
            this.orderId = orderId;
            // Net and gross totals are wrapped with Money.valueOf, while the unit price already
            // arrives as Money.
            this.netTotalPrice = Money.valueOf(netTotalPrice);
            this.grossTotalPrice = Money.valueOf(grossTotalPrice);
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

        public String getDeliveryReceiverName() { return deliveryReceiverName; }

        public String getDeliveryReceiverAddress() { return deliveryReceiverAddress; }

        public String getDeliveryReceiverPost() { return deliveryReceiverPost; }

        public String getDeliveryReceiverState() { return deliveryReceiverState; }

        /**
         * Skips null or empty parts. Name, address and post are joined with ", ", and state
         * follows the post after a space. For example, name "A", address "Main 1", post "1000" and
         * state "X" give "A, Main 1, 1000 X". With no name but an address, the result starts with
         * ", ". With all parts empty it is "".
         */
        public String getDeliveryReceiverNameAndAddress() {
            StringBuilder deliveryReceiver = new StringBuilder();
            if(getDeliveryReceiverName() != null && !getDeliveryReceiverName().isEmpty()) {
                deliveryReceiver.append(getDeliveryReceiverName());
            }
            if(getDeliveryReceiverAddress() != null && !getDeliveryReceiverAddress().isEmpty()) {
                deliveryReceiver.append(", ").append(getDeliveryReceiverAddress());
            }
            if(getDeliveryReceiverPost() != null && !getDeliveryReceiverPost().isEmpty()) {
                deliveryReceiver.append(", ").append(getDeliveryReceiverPost());
            }
            if(getDeliveryReceiverState() != null && !getDeliveryReceiverState().isEmpty()) {
                deliveryReceiver.append(" ").append(getDeliveryReceiverState());
            }
            return deliveryReceiver.toString();
        }

        public DocumentNumber getInvoiceNumber() {
            return invoiceNumber;
        }

        /**
         * From date of the dispatch interval, or null when the row has no interval.
         */
        public Date getDispatchFromDate() {
            if (dispatchDateInterval == null) {
                return null;
            }
            return dispatchDateInterval.getFromDate();
        }

        /**
         * To date of the dispatch interval, or null when the row has no interval.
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

        public String getServiceAgentName() { return serviceAgentName; }

        /**
         * Looks the order up on each call with session.get, so the result belongs to the caller's
         * session and is null when no order has this id.
         */
        public Order getOrder(Session session) {
            return (Order) session.get(Order.class, orderId);
        }

        /**
         * Goes through getOrder, so it needs an open session and queries the order first.
         */
        public Invoice getInvoice(Session session) {
            return getOrder(session).getValidInvoice();
        }

        public String getInitiatorName() {
            return initiatorName;
        }

        /**
         * The only setter, so the initiator name is the one value that can change after
         * construction.
         */
        public void setInitiatorName(String initiatorName) {
            this.initiatorName = initiatorName;
        }

        /**
         * Read by the delivery receiver column's renderer to load the linked party.
         */
        public Long getDeliveryReceiverPartyId() {
            return deliveryReceiverPartyId;
        }
    }
}
