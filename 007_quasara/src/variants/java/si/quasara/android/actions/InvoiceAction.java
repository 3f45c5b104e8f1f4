/*
 * Base for actions that return one invoice: convertToResponse writes header values into the
 * attributes map and one CSV record per print line. Two global module switches change the output.
 * FISCALISATION_AUT blanks the protected tax reference and fills the QR code value through
 * getQrCodeValue, and POINTS_PLUGIN adds a points entry. getTaxType, with the TaxTypeSummary pair,
 * gives each line its tax label and percentage. DATE_FORMAT is one static instance shared by every
 * caller, so it is used under synchronization.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.commons.net.util.Base64;
import org.jetbrains.annotations.NotNull;

import si.quasara.android.PaymentsHelper;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.invoice.DocumentPrintLine;
import si.quasara.blagajna.order.pointsplugin.StaticPointsManager;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.aut.RksvUtils;

public abstract class InvoiceAction extends WriteAction {
    /**
     * The pattern gives day.month.year with a 24-hour time to the second. SimpleDateFormat is not
     * thread-safe, which is why convertToResponse formats inside a synchronized block.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    protected Map<String, String> attributes;
    protected User user;

    protected InvoiceAction(CsvWriter csv, Map<String, String> attributes, User user) {
        super(csv);
        this.attributes = attributes;
        this.user = user;
    }

    protected void convertToResponse(Invoice invoice) throws IOException {
        // The invoice's order must be a SalesOrder, or the cast throws ClassCastException; its
        // payments feed both payment entries below.
        SalesOrder order = (SalesOrder)invoice.getOrder();
        attributes.put("id", String.valueOf(invoice.getId()));
        attributes.put("orderId", String.valueOf(order.getId()));
        attributes.put("number", invoice.getNumber().getFullNumber());
        // The invoice must have a gross total here, since its currency is read from it directly.
        attributes.put("currencyCode", invoice.getGrossTotal().getCurrency().getCode());
        // The readable payment list is sent only when the organization unit prints payment methods
        // on the POS; otherwise the key holds empty text. paymentMethodsUsed is filled in either
        // case.
        attributes.put("paymentsString", OrganizationUnitSettings.getInstance().isPrintPaymentMethodOnPos()?
                PaymentsHelper.buildString(order.getPayments()) : "");
        attributes.put("paymentMethodsUsed", PaymentsHelper.buildPaymentMethodsString(order.getPayments()));
        // The agent name comes from the requesting user, not from the invoice.
        attributes.put("salesAgentName", user.getPublicName());
        attributes.put("servicePointsString", buildServicePointsString(order));
        synchronized (DATE_FORMAT) {
            attributes.put("invoiceTimestampString", DATE_FORMAT.format(invoice.getDocumentTimestamp()));
        }
        attributes.put("documentDiscount",
                (invoice.getDiscount() != null? String.valueOf(invoice.getDiscount().getPercentage()) : ""));
        // customerId is added only for a VAT invoice with a purchaser; otherwise this method does
        // not set the key.
        if (invoice.isVatInvoice() && invoice.getPurchaser() != null) {
            attributes.put("customerId", String.valueOf(invoice.getPurchaser().getParty().getId()));
        }
        boolean isAutFiscalisation = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT);
        // With FISCALISATION_AUT enabled the protected reference is sent empty and the tax
        // reference feeds the QR code instead; otherwise a null reference becomes empty text.
        String protectedTaxReference = isAutFiscalisation? "" :
                StringUtils.emptyIfNull(invoice.getProtectedTaxReference());
        attributes.put("protectedTaxReference", protectedTaxReference);
        attributes.put("taxReference", StringUtils.emptyIfNull(invoice.getTaxReference()));
        attributes.put("vendorTaxNumber", String.valueOf(Party.defaultParty().getTaxNumber()));
        attributes.put("base64QrCodeValue", getQrCodeValue(invoice));
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POINTS_PLUGIN)) {
            // Points are computed from the invoice's order and added only while the points plugin
            // module is enabled.
            int points = StaticPointsManager.getInstance().calculatePoints(invoice.getOrder());
            attributes.put("points", String.valueOf(points));
        }
        // Each print line becomes one ten-field record: product name, amount, total gross, unit
        // gross, total net, tax amount, tax label, tax percentage, discount percentage or empty
        // text, and total gross before discounts.
        for (DocumentPrintLine line : invoice.getDocumentPrintLines()) {
            TaxTypeSummary taxTypeSummary = getTaxType(line);
            // grossTotal is read from the unit price; the line's total gross is written separately
            // in the third field.
            BigDecimal grossTotal = line.getGrossUnitPrice().getAmount();
            BigDecimal netTotal = line.getTotalNetPrice().getAmount();
            csv.write(line.getProductName());
            csv.write(String.valueOf(line.getAmount()));
            csv.write(String.valueOf(line.getTotalGrossPrice().getAmount()));
            csv.write(String.valueOf(grossTotal));
            csv.write(String.valueOf(netTotal));
            // The tax amount is total gross minus total net, for example 12.20 - 10.00 = 2.20.
            csv.write(String.valueOf(line.getTotalGrossPrice().getAmount().subtract(netTotal)));
            csv.write(taxTypeSummary.getLocalizedString());
            csv.write(String.valueOf(taxTypeSummary.getTaxPercentage()));
            csv.write(line.getDiscount() == null? "" : String.valueOf(line.getDiscount().getPercentage()));
            csv.write(String.valueOf(line.getTotalGrossPriceWithoutDiscounts().getAmount()));
            csv.endRecord();
        }
    }

    @NotNull
    private String getQrCodeValue(Invoice invoice) {
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
            String value = RksvUtils.getQRCodeRepresentationFromJWSCompactRepresentation(invoice.getTaxReference());
            return Base64.encodeBase64URLSafeString(value.getBytes());
        } else {
            return "";
        }
    }

    /**
     * Pairs the label and percentage written into a line's two tax columns.
     */
    private class TaxTypeSummary {
        private String localizedString;
        private BigDecimal taxPercentage;

        public TaxTypeSummary(String localizedString, BigDecimal taxPercentage) {
            this.localizedString = localizedString;
            this.taxPercentage = taxPercentage;
        }

        public String getLocalizedString() {
            return localizedString;
        }

        public BigDecimal getTaxPercentage() {
            return taxPercentage;
        }
    }

    /**
     * A line with no tax, or with tax that has no type, is reported as "0%" with a zero
     * percentage; otherwise the tax type supplies its localized label and percentage.
     */
    private TaxTypeSummary getTaxType(DocumentPrintLine line) {
        if (line.getTaxOnLine() == null || line.getTaxOnLine().getTaxType() == null) {
            return new TaxTypeSummary("0%", BigDecimal.ZERO);
        } else {
            TaxType taxType = line.getTaxOnLine().getTaxType();
            return new TaxTypeSummary(taxType.toLocalizedString(), taxType.getPercentage());
        }
    }
}
