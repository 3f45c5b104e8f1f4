/*
 * Turns an open sales order into an invoice at a client's request and reports the result back.
 * execute parses the request body and returns early if selling is not in progress, the POS is
 * blocked, the till is not acquired or the user is not clocked in. It then creates the receipt
 * through ServerIntegration with the client's payments. Invoice details go into the shared
 * attributes map, and each receipt-visible order line becomes one CSV record. Failures are
 * reported as an "error" attribute rather than thrown.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;

import org.apache.commons.net.util.Base64;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.android.MyPayment;
import si.quasara.android.PaymentsHelper;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.aut.RksvUtils;
import si.quasara.fiscalisation.cro.FiscalServiceException;
import si.quasara.integration.AddDefaultPaymentOrderDecorator;
import si.quasara.integration.AddPaymentSalesOrderDecorator;
import si.quasara.integration.ErrorHandler;
import si.quasara.integration.ServerIntegration;

public class IssueInvoiceAction extends WriteAction {

    /**
     * Day, month, four-digit year, then 24-hour time to the second.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    private Source request;
    private Map<String, String> attributes;
    private long orderId;
    private User user;

    public IssueInvoiceAction(CsvWriter csv, Source request, Map<String, String> attributes, long orderId, User user)
            throws IOException {
        super(csv);
        this.request = request;
        this.attributes = attributes;
        this.orderId = orderId;
        this.user = user;
    }

    @Override
    public void execute() throws IOException {

        StringReader stringReader = new StringReader(getData(request));
        Map<String, String> requestAttributes = parseAttributes(getRootElement(stringReader));

        if (!checkSellingInProgress(attributes)) {
            return;
        }

        // The block check is skipped only when the request carries blockedTimePassed equal to
        // "true" in any letter case. A missing key or any other value, such as "yes", runs the
        // check.
        if (!requestAttributes.containsKey("blockedTimePassed") ||
                !Boolean.valueOf(requestAttributes.get("blockedTimePassed"))) {

            GlobalSettings globalSettings = GlobalSettings.getInstance();
            if (globalSettings.isPOSBlocked()) {
                attributes.put("error", "POS BLOCKED");
                attributes.put("blockSeconds", String.valueOf(globalSettings.getBlockSeconds()));
                return;
            }
        }

        try {
            TillUtils.checkIfTillWasAcquired();
        } catch (UserException ue) {
            attributes.put("error", ue.getLocalizedMessage());
            return;
        }

        // One session serves the clock-in check and receipt creation, and finally closes it on
        // every path, including the early return.
        Session session = HibernateUtils.createSession();
        try {
            if (!checkUserClockedIn(session, user, attributes)) {
                return;
            }

            session.beginTransaction();

            // Parsed from the request's payments attribute; addPayment below calls
            // iterator().next(), so the set needs at least one entry.
            final Set<MyPayment> myPayments = PaymentsHelper.parsePayments(requestAttributes.get("payments"));

            try {
                Invoice invoice = createInvoice(session, myPayments);

                SalesOrder order = (SalesOrder) invoice.getOrder();

                attributes.put("id", String.valueOf(invoice.getId()));
                attributes.put("number", invoice.getNumber().getFullNumber());
                attributes.put("currencyCode", invoice.getGrossTotal().getCurrency().getCode());
                attributes.put("paymentsString", PaymentsHelper.buildString(order.getPayments()));
                attributes.put("salesAgentName", user.getPublicName());
                attributes.put("servicePointsString", buildServicePointsString(order));
                attributes.put("invoiceTimestampString", DATE_FORMAT.format(invoice.getDocumentTimestamp()));
                // Empty string when the invoice has no document discount.
                attributes.put("documentDiscount", (invoice.getDiscount() != null ? String.valueOf(invoice.getDiscount().getPercentage()) : ""));
                // customerId is sent only for VAT invoices that have a purchaser.
                if (invoice.isVatInvoice() && invoice.getPurchaser() != null) {
                    attributes.put("customerId", String.valueOf(invoice.getPurchaser().getParty().getId()));
                }
                boolean isAutFiscalisation = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT);
                // With FISCALISATION_AUT enabled, the protected tax reference is sent empty, and
                // the tax reference instead feeds the QR code value below.
                String protectedTaxReference = isAutFiscalisation ? "" : StringUtils.emptyIfNull(invoice.getProtectedTaxReference());
                attributes.put("protectedTaxReference", protectedTaxReference);
                attributes.put("taxReference", StringUtils.emptyIfNull(invoice.getTaxReference()));
                attributes.put("vendorTaxNumber", String.valueOf(Party.defaultParty().getTaxNumber()));

                attributes.put("base64QrCodeValue", getQrCodeValue(invoice));


                // Lines hidden on the receipt are skipped, so the CSV can have fewer records than
                // the invoice has lines.
                for (OrderLine line : invoice.getOrderLines()) {
                    if (!line.isVisibleOnReceipt()) {
                        continue;
                    }

                    TaxTypeSummary taxTypeSummary = getTaxType(line);

                    // Ten columns per record in this fixed order: name, quantity, gross total with
                    // both discounts, gross unit price, net total with both discounts, tax total,
                    // tax label, tax percentage, line discount percentage or empty, and gross
                    // total without discounts.
                    csv.write(line.getProductName());
                    csv.write(String.valueOf(line.getQuantity().getAmount()));
                    csv.write(String.valueOf(line.getGrossTotalWithBothDiscounts().getAmount()));
                    csv.write(String.valueOf(line.getGrossUnitPrice().getAmount()));
                    csv.write(String.valueOf(line.getNetTotalWithBothDiscounts().getAmount()));
                    csv.write(String.valueOf(line.getTaxTotal().getAmount()));
                    csv.write(taxTypeSummary.getLocalizedString());
                    csv.write(String.valueOf(taxTypeSummary.getTaxPercentage()));
                    csv.write(line.getDiscount() != null ? String.valueOf(line.getDiscount().getPercentage()) : "");
                    csv.write(String.valueOf(line.getGrossTotalWithoutDiscounts().getAmount()));

                    csv.endRecord();
                }
            } catch (UserException e) {
                attributes.put("error", e.getLocalizedMessage());
            }
        } finally {
            session.close();
        }
    }

    @NotNull
    private String getQrCodeValue(Invoice invoice) {
        // The tax reference is turned from its JWS compact form into the QR representation, whose
        // bytes in the platform default charset are then Base64-encoded in the URL-safe alphabet.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
            String value = RksvUtils.getQRCodeRepresentationFromJWSCompactRepresentation(invoice.getTaxReference());
            return Base64.encodeBase64URLSafeString(value.getBytes());
        } else {
            return "";
        }
    }

    private TaxTypeSummary getTaxType(OrderLine line) {
        // A line without tax or tax type is reported as "0%" with a zero percentage instead of
        // failing.
        if (line.getTaxOnLine() == null || line.getTaxOnLine().getTaxType() == null) {
            return new TaxTypeSummary("0%", BigDecimal.ZERO);
        }

        TaxType taxType = line.getTaxOnLine().getTaxType();
        return new TaxTypeSummary(taxType.toLocalizedString(), taxType.getPercentage());

    }

    private Invoice createInvoice(Session session, final Set<MyPayment> myPayments) {
        // The handler ignores FiscalServiceException errors and stores any other message as the
        // error attribute, so a later error overwrites an earlier one.
        return ServerIntegration.createReceipt(session, orderId, user, new ErrorHandler() {
            @Override
            public void handleError(String message, Throwable throwable) {
                if (throwable instanceof FiscalServiceException) {
                    return; // fiscal service errors are not reported as action errors
                }
                attributes.put("error", message);
            }
        }, new AddPaymentSalesOrderDecorator() {
            @Override
            public void addPayment(SalesOrder order, Invoice invoice) {
                // Example: a single payment by the global default method takes the default
                // decorator path. Two payments, or one payment by any other method, replace the
                // order's payments with the client's list.
                if (myPayments.size() > 1 ||
                    !GlobalSettings.getInstance().getDefaultPaymentMethod().getId().equals(myPayments.iterator().next().getPaymentMethodId())) {

                    // Existing payments are removed first so that the client's list is not added
                    // on top of them.
                    order.removePayments(session);

                    for (MyPayment myPayment : myPayments) {
                        // Each payment method is loaded by id from the session, and its amount is
                        // wrapped in a new Money.
                        order.addPaymentWithoutEvent((PaymentMethod) session.get(PaymentMethod.class, myPayment.getPaymentMethodId()), new Money(myPayment.getAmount()), invoice);
                    }

                } else {
                    AddDefaultPaymentOrderDecorator.INSTANCE.addPayment(order, invoice);
                }
            }
        });
    }

    /**
     * Pairs a tax label with its percentage for one CSV record.
     */
    private class TaxTypeSummary {
        private String localizedString;
        private BigDecimal taxPercentage;

        public TaxTypeSummary(String string, BigDecimal taxPercentage) {
            this.localizedString = string;
            this.taxPercentage = taxPercentage;
        }

        public String getLocalizedString() {
            return localizedString;
        }

        public BigDecimal getTaxPercentage() {
            return taxPercentage;
        }
    }

}
