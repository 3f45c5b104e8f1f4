/*
 * Builds the parameters and row data for the Jasper purchase-document report of one receipt
 * document. The constructor reloads the document and fills the parameter map with header texts,
 * tax sub-report inputs and totals. When the setting to print sales prices and margins is on, it
 * also sums catalogue sales prices and margins against the chosen price list. It then creates the
 * nested rewindable data source, which walks the order's lines and answers field requests for the
 * current line. The parameter map and the data source are both built once in the constructor and
 * handed out unchanged by the two getters.
 */
package si.quasara.blagajna.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.invoice.ReceiptTaxSubReport;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class PurchaseOrderReport extends AbstractReportData {

    /**
     * Report parameters by name, filled only in the constructor; keys must match the parameter
     * names used by the chosen .jasper template.
     */
    private final Map<String, Object> parameters = new HashMap<>();
    /**
     * Final and assigned in both branches of the sales-price check, so every path through the
     * constructor that does not throw must set it.
     */
    private final MyDataSource dataSource;

    public PurchaseOrderReport(ReceiptDocument receiptDocument) {
        // The template choice and the later sales-price block read the same setting, so the extra
        // sum parameters and the price-list-aware data source go together with the
        // with-sales-prices template.
        super(OrganizationUnitSettings.getInstance().isPrintSalesPriceAndMarginOnPurchaseOrders()
                ? "/si/quasara/blagajna/sale/report/PurchaseOrderWithSalesPricesReport.jasper"
                : "/si/quasara/blagajna/sale/report/PurchaseOrderReport.jasper",
                I18n.i18n("PurchaseOrderReport.Title", "Purchase document"));
        try {
            // Reloaded into the report's own session before any association is navigated; every
            // later read goes through this reloaded object.
            receiptDocument = HibernateUtils.loadInSession(getSession(), receiptDocument);
            Order order = receiptDocument.getOrder();
            // May be null when the order has no valid received invoice; the three invoice
            // parameters below then become empty strings.
            ReceivedInvoice invoice = receiptDocument.getOrder().getValidReceivedInvoice();

            parameters.put("number", receiptDocument.getNumber().getFullNumber());
            parameters.put("date", I18n.i18n(receiptDocument.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));
            PartySummary vendor = order.getVendor();
            parameters.put("vendor", vendor == null ? "" : vendor.getName());
            PartySummary purchaser = order.getPurchaser();
            parameters.put("purchaser", purchaser == null ? "" : purchaser.getName());
            PartySummary deliveryReceiver = order.getDeliveryReceiver();
            // the delivery receiver is only shown when there is more than one organization unit
            boolean moreThanOneOrgUnit = PartyUtils.findSubUnits(Party.defaultParty(), true).size() > 1;
            // Unlike the vendor and purchaser names, which fall back to an empty string, this
            // value is null when the receiver is missing or hidden.
            parameters.put("deliveryReceiver", deliveryReceiver == null || !moreThanOneOrgUnit ? null : deliveryReceiver.getName());
            parameters.put("documentNumber", receiptDocument.getDispatchDocumentNumber());
            parameters.put("documentDate", I18n.i18n(receiptDocument.getDispatchDocumentDate(), DateFormatKey.SHORT_DATE));
            parameters.put("invoiceNumber", invoice == null ? "" : invoice.getInvoiceNumber());
            parameters.put("invoiceDate", invoice == null ? "" : I18n.i18n(invoice.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));
            parameters.put("paymentDueDate", invoice == null ? "" : I18n.i18n(invoice.getPaymentDueDate(), DateFormatKey.SHORT_DATE));
            parameters.put("bookingDate", I18n.i18n(order.getCreatedTimestamp(), DateFormatKey.SHORT_DATE));
            parameters.put("receivedDate", I18n.i18n(receiptDocument.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));
            parameters.put("comment", order.getDescription());
            // Column labels are fixed strings here rather than looked up through I18n like the
            // title; the leading newline gives single-line labels two lines, matching the ones
            // with an embedded break.
            parameters.put("A4NameLabel", "\nNaziv");
            parameters.put("A4QuantityLabel", "\nKoli\u010dina");
            parameters.put("A4PricePerUnitLabel", "Cena\nbrez DDV");
            parameters.put("A4DiscountLabel", "\nPopust");
            parameters.put("A4TaxNameLabel", "\nDDV");
            parameters.put("AmountLabel", "Znesek\nbrez DDV");
            Currency currency = order.getCurrency();
            parameters.put("currency", currency == null ? null : currency.getCode());
            parameters.put("showBarcodeAndCode",
                OrganizationUnitSettings.getInstance().isPrintBarcodesAndCodesOnA4Receipt());

            // add taxes
            ReceiptTaxSubReport receiptTaxSubReport = new ReceiptTaxSubReport(
                    order.getTaxLines(),
                    new ArrayList<>(),
                    order.getOrderLines(),
                    order.getLanguage(),
                    false);
            parameters.put("TaxDataSource", receiptTaxSubReport.getDataSource());
            parameters.put("TaxParameters", receiptTaxSubReport.getParameters(true));
            parameters.put("TaxSubReport", ReceiptTaxSubReport.getReport());

            // Sum of each line's net total with only the line discount, each rounded before
            // adding, so it can differ from rounding the raw sum; it stays null when the order has
            // no lines.
            Money totalNet = null;
            for (OrderLine orderLine : order.getOrderLines()) {
                totalNet = (totalNet == null) ? orderLine.getNetTotalWithOnlyOrderLineDiscount().roundToCalculation() : totalNet.add(orderLine.getNetTotalWithOnlyOrderLineDiscount().roundToCalculation());
            }

            // The gross total comes from OrderLine's own calculation over all lines, and VAT is
            // taken as gross minus the net sum above rather than from the tax lines.
            Money totalGross = OrderLine.calculateGrossTotal(order.getOrderLines());
            parameters.put("totalLabel", "Skupaj brez DDV:");
            parameters.put("grandTotal", totalNet == null ? null : I18n.i18n(totalNet.roundToCalculation(), true));
            parameters.put("totalAmountWithVAT", I18n.i18n(totalGross, true));
            Money vatAmount = totalGross.subtract(totalNet);
            parameters.put("VATamount", I18n.i18n(vatAmount.roundToCalculation(), true));

            Money sumTotalSalesPrice = null;
            Money sumTotalPrice = null;
            Money sumTotalSalesPriceWithVAT = null;
            // Sales-price figures are computed only with this setting; otherwise none of the sum
            // parameters are put and the data source gets no price list, so its sales-price and
            // margin fields come back as empty strings.
            if (OrganizationUnitSettings.getInstance().isPrintSalesPriceAndMarginOnPurchaseOrders()) {
                // Catalogue prices are looked up as of the order's creation time, not the receipt
                // document's time.
                Date dateReceived = receiptDocument.getOrder().getCreatedTimestamp();
                PriceList priceList = OrganizationUnitSettings.getInstance().getReceiptDocumentPriceList();
                if (priceList == null) {
                    // Falls back to the catalogue's first price list, which requires the catalogue
                    // to have at least one.
                    priceList = OrganizationUnitSettings.getInstance().getCatalog().getPriceLists().get(0);
                }

                for (OrderLine orderLine : order.getOrderLines()) {
                    Money lineValue = orderLine.getNetTotalWithBothDiscountsAndAdditionalCharges().roundToCalculation();
                    // The purchase total here uses the line net with both discounts and additional
                    // charges, unlike totalNet above, which uses only the line discount.
                    sumTotalPrice = lineValue.add(sumTotalPrice);

                    CatalogProductPrice catalogProductPrice = getCatalogProductPrice(orderLine, priceList, dateReceived);
                    // Lines without a priced catalogue product add nothing to the sales sums but
                    // still count in sumTotalPrice.
                    if (catalogProductPrice != null) {
                        BigDecimal orderLineQuantityAmount = orderLine.getQuantity().getAmount();
                        // Sales net and gross are the unit price times quantity, rounded per line;
                        // for example, net 4.20 with quantity 3 adds 12.60.
                        sumTotalSalesPrice = catalogProductPrice.getNetPrice()
                                .multiply(orderLineQuantityAmount).round().add(sumTotalSalesPrice);
                        sumTotalSalesPriceWithVAT = catalogProductPrice.getGrossPrice()
                                .multiply(orderLineQuantityAmount).round().add(sumTotalSalesPriceWithVAT);
                    }
                }
                Money sumMarginAmount = null;
                // A margin is given only when at least one line had a sales price and both sums
                // share a currency; otherwise its parameter is an empty string.
                if (sumTotalSalesPrice != null && sumTotalSalesPrice.getCurrency().equals(sumTotalPrice.getCurrency())) {
                    sumMarginAmount = sumTotalSalesPrice.subtract(sumTotalPrice);
                }
                parameters.put("sumTotalSalesPrice",
                        sumTotalSalesPrice == null ? "" : I18n.i18n(sumTotalSalesPrice, true));
                parameters.put("sumTotalPrice", I18n.i18n(sumTotalPrice, true));
                parameters.put("sumTotalSalesVAT", sumTotalSalesPriceWithVAT == null ? ""
                        : I18n.i18n(sumTotalSalesPriceWithVAT.subtract(sumTotalSalesPrice), true));
                parameters.put("sumTotalSalesPriceWithVAT", sumTotalSalesPriceWithVAT == null ? ""
                        : I18n.i18n(sumTotalSalesPriceWithVAT, true));
                parameters.put("sumMarginAmount", sumMarginAmount == null ? "" : I18n.i18n(sumMarginAmount, true));
                // This data source variant also looks up each line's catalogue price with the same
                // price list and date as the sums above.
                dataSource = new MyDataSource(order.getOrderLines(), priceList, dateReceived);
            } else {
                dataSource = new MyDataSource(order.getOrderLines());
            }
        } catch (JRException ex) {
            // A JRException raised while building the parameters is wrapped unchecked, so the
            // constructor declares no checked exception.
            throw new RuntimeException(ex);
        }

    }

    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Picks, among the product type's non-deleted catalogue products, the price with the lowest
     * net amount for the given list and date. Prices without a net amount are skipped, a tie keeps
     * the first one found, and the result is null when none qualifies. For example, products
     * priced 8.00 and 6.50 net yield the 6.50 price.
     */
    private static CatalogProductPrice getCatalogProductPrice(OrderLine orderLine, PriceList priceList, Date dateReceived) {
        CatalogProductPrice catalogProductPrice = null;
        for (CatalogProduct catalogProduct : orderLine.getProductType().getNotDeletedCatalogProducts()) {
            CatalogProductPrice productPrice = catalogProduct.getPrice(priceList, dateReceived);
            if (productPrice != null && productPrice.getNetPrice() != null) {
                if (catalogProductPrice == null || catalogProductPrice.getNetPrice().compareTo(productPrice.getNetPrice()) > 0) {
                    catalogProductPrice = productPrice;
                }
            }
        }
        return catalogProductPrice;
    }

    /**
     * Rewindable row source over the order lines. The current line and its catalogue prices are
     * held in fields that next() updates and getFieldValue reads, so field values refer to the
     * last line returned by next().
     */
    public static class MyDataSource implements JRRewindableDataSource {

        private Iterator<OrderLine> iterator;
        private OrderLine orderLine;
        CatalogProduct catalogProduct;
        private Money catalogProductNetPrice;
        private Money catalogProductGrossPrice;
        private PriceList priceList;
        private Date dateReceived;
        /**
         * Kept so that moveFirst can restart iteration; the list is held as given, not copied.
         */
        private List<OrderLine> lines;

        /**
         * Without a price list the catalogue price fields stay null, so every sales-price and
         * margin field yields an empty string.
         */
        public MyDataSource(List<OrderLine> lines) {
            this.lines = lines;
            iterator = lines.iterator();
        }

        public MyDataSource(List<OrderLine> lines, PriceList priceList, Date dateReceived) {
            this.lines = lines;
            iterator = lines.iterator();
            this.priceList = priceList;
            this.dateReceived = dateReceived;
        }

        @Override
        public void moveFirst() throws JRException {
            // Starts a fresh iterator over the same list; the current line and cached prices keep
            // their old values until next() is called.
            iterator = lines.iterator();
        }

        @Override
        public boolean next() throws JRException {
            if (iterator.hasNext()) {
                orderLine = iterator.next();
                // The price lookup happens once per row here instead of once per field, and only
                // when a price list was given.
                if (priceList != null) {
                    CatalogProductPrice productPrice = getCatalogProductPrice(orderLine, priceList, dateReceived);
                    catalogProductNetPrice = productPrice == null ? null : productPrice.getNetPrice();
                    catalogProductGrossPrice = productPrice == null ? null : productPrice.getGrossPrice();
                }
                return true;
            }
            return false;
        }

        @Override
        public Object getFieldValue(JRField jrf) throws JRException {
            if ("productName".equals(jrf.getName())) {
                return orderLine.getProductName();
            } else if ("productDescription".equals(jrf.getName())) {
                return orderLine.getDescription();
            } else if ("productCode".equals(jrf.getName())) {
                return orderLine.getProductType().getCode();
            } else if ("quantity".equals(jrf.getName())) {
                return I18n.i18n(orderLine.getQuantity().getAmount());
            } else if ("pricePerUnit".equals(jrf.getName())) {
                // Price and total use the line net with both discounts and additional charges,
                // rounded to calculation precision.
                return I18n.i18n(orderLine.getNetUnitPriceWithBothDiscountsAndAdditionalCharges().roundToCalculation(), true);
            } else if ("totalPrice".equals(jrf.getName())) {
                return I18n.i18n(orderLine.getNetTotalWithBothDiscountsAndAdditionalCharges().roundToCalculation(), true);
            } else if ("discountPercent".equals(jrf.getName())) {
                return orderLine.getDiscount() == null ? null : orderLine.getDiscount().toString();
            } else if ("taxType".equals(jrf.getName())) {
                if (orderLine.getTaxOnLine() == null) {
                    // A line with no tax gets a fixed zero-percent text instead of a tax type
                    // name.
                    return "0%";
                }
                return orderLine.getTaxOnLine().getTaxType().getName();
            } else if ("metric".equals(jrf.getName())) {
                return orderLine.getQuantity().getMetric().getCode();
            } else if ("salesPricePerUnit".equals(jrf.getName())) {
                // Sales-price fields use the catalogue gross price, while the margin fields below
                // use the net price.
                return catalogProductGrossPrice == null ? "" : I18n.i18n(catalogProductGrossPrice.round(), true);
            } else if ("totalSalesPrice".equals(jrf.getName())) {
                return catalogProductGrossPrice == null
                        ? "" : I18n.i18n(catalogProductGrossPrice.multiply(orderLine.getQuantity().getAmount()).round(), true);
            } else if ("marginPercent".equals(jrf.getName())) {
                Money orderLineNetUnitPrice = orderLine.getNetUnitPriceWithBothDiscountsAndAdditionalCharges();
                BigDecimal orderLineNetUnitPriceAmount = orderLineNetUnitPrice.getAmount();
                // No margin is shown without a catalogue net price, or when its currency differs
                // from the line's.
                if (catalogProductNetPrice == null || !catalogProductNetPrice.getCurrency().equals(orderLineNetUnitPrice.getCurrency())) {
                    return "";
                } else {
                    BigDecimal netSalesPrice = catalogProductNetPrice.getAmount();
                    BigDecimal marginAmountPerUnit = netSalesPrice.subtract(orderLineNetUnitPriceAmount);
                    BigDecimal marginPercent = null;
                    // The margin percent is (sales net − purchase net) × 100 ÷ purchase net,
                    // rounded half-up to one decimal; a zero purchase price leaves it null instead
                    // of dividing. For example, sales 12.00 and purchase 10.00 give 2 × 100 ÷ 10 =
                    // 20.0.
                    if (orderLineNetUnitPriceAmount.compareTo(BigDecimal.ZERO) != 0) {
                        marginPercent = marginAmountPerUnit.multiply(new BigDecimal(100.0))
                                .divide(orderLineNetUnitPriceAmount, 1, RoundingMode.HALF_UP);
                    }
                    return I18n.i18n(marginPercent);
                }
            } else if ("marginAmount".equals(jrf.getName())) {
                Money orderLineNetUnitPrice = orderLine.getNetUnitPriceWithBothDiscountsAndAdditionalCharges();
                if (catalogProductNetPrice == null || !catalogProductNetPrice.getCurrency().equals(orderLineNetUnitPrice.getCurrency())) {
                    return "";
                } else {
                    // The per-unit margin times quantity, rounded; for example, sales 12.00,
                    // purchase 10.00 and quantity 3 give 6.00.
                    return I18n.i18n(catalogProductNetPrice.subtract(orderLineNetUnitPrice)
                            .multiply(orderLine.getQuantity().getAmount()).round(), true);
                }
            } else if ("productBarcode".equals(jrf.getName())) {
                return orderLine.getProductType().getBarcode();
            }
            return null;
        }

    }

}
