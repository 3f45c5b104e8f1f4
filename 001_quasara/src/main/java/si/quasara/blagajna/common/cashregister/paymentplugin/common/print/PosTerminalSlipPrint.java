/*
 * Lays out a card-terminal receipt with Slovenian labels. It prints the store header, terminal and
 * card details, the transaction type and numbers, the amount, closing text, an optional signature
 * line and cryptogram data. It then sends the slip out with the preview flag. Most optional fields
 * appear only when they are non-empty, and several rows pair two values at the left and right
 * edges.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.print;

import java.math.BigDecimal;

import si.quasara.bankart.protocol.TransactionType;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.sale.report.ZMasterReportPrint;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

public class PosTerminalSlipPrint extends AbstractSlipPrint {

    public PosTerminalSlipPrint(SlipPrinter printer) {
        super(printer);
    }

    @Override
    public void printSlip(ElectronicPaymentSlip slip, boolean preview) {
        this.printHeader();

        printer.newLine();
        printer.printlnLeftRight("TERMINAL", String.valueOf(slip.getTerminalId()));
        printer.printlnLeftRight("TERMINAL ID", String.valueOf(slip.getTerminalId()));
        if (!StringUtils.isEmptyOrNull(slip.getMid())) {
            printer.printlnLeftRight("MID", slip.getMid());
        }
        printer.printCenterDoubleSize(slip.getCardCompanyName());
        printer.newLine();
        if (!StringUtils.isEmptyOrNull(slip.getAid())) {
            // The AID row is printed even when the APN is missing; the right side is then blank.
            printer.printlnLeftRight("AID " + slip.getAid(), getNotNullText("APN ", slip.getApn()));
        }
        // The row appears if either TVR or CVMR is present, and a missing side becomes an empty
        // string.
        if (!StringUtils.isEmptyOrNull(slip.getTvr()) || !StringUtils.isEmptyOrNull(slip.getCvmResult())) {
            printer.printlnLeftRight(getNotNullText("TVR ", slip.getTvr()), getNotNullText("CVMR  ", slip.getCvmResult()));
        }

        if (!StringUtils.isEmptyOrNull(slip.getMaskedCardNumber())) {
            printer.println(slip.getMaskedCardNumber());
        }
        printer.newLine();
        // valueOf throws IllegalArgumentException when the stored name matches no TransactionType
        // constant, which aborts the slip before the amount is printed.
        TransactionType transactionType = TransactionType.valueOf(slip.getTransactionTypeName());
        printer.println(transactionType.getPublicName());

        // Batch numbers shorter than 15 characters share a row with the confirmation number. For
        // example, a 6-character batch prints side by side, while a 15-character batch gets its
        // own line, followed by a separate confirmation line.
        if (!StringUtils.isEmptyOrNull(slip.getBatchNumber()) && slip.getBatchNumber().length() < 15) {
            printer.printlnLeftRight("ZBIRNIK ŠT. " + slip.getBatchNumber(), "ŠT. POTRDILA " + slip.getTransactionNumber());
        } else {
            if (!StringUtils.isEmptyOrNull(slip.getBatchNumber())) {
                printer.println("ZBIRNIK ŠT. " + slip.getBatchNumber());
            }
            printer.println("ŠT. POTRDILA " + slip.getTransactionNumber());
        }
        printer.println("DATUM IN URA " + I18n.i18n(slip.getTransactionTimestamp(), DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD));
        if (!StringUtils.isEmptyOrNull(slip.getAuthorizationCode())) {
            printer.printRight("(C1)ŠIFRA AVT. " + slip.getAuthorizationCode());
        }
        if (!StringUtils.isEmptyOrNull(slip.getAuthorizationCode())) {
            // The message is trimmed and joined to the authorization code with a colon, so message
            // " OK " and code "123456" give "OK:123456"; a null message gives ":123456".
            printer.printlnLeftRight(getNotNullText("KODA ", slip.getFullResponseCode()), StringUtils.emptyIfNull(slip.getMessage()).trim() + ":" + slip.getAuthorizationCode());
        }
        BigDecimal amount = slip.getTransactionAmount();
        // Void transactions print the amount negated, so 12.50 becomes -12.50; every other type
        // prints the amount as stored.
        printer.printlnLeftRightDoubleSize("ZNESEK", new Money(transactionType == TransactionType.VOID_TRANSACTION ? amount.negate() : amount).toLocalizedString());
        // A refusal is detected from the message text alone, compared without case after trimming;
        // a null message counts as not refused.
        boolean isRefused = StringUtils.emptyIfNull(slip.getMessage()).trim().equalsIgnoreCase("ZAVRNJENO");
        // The debit-authorization and thank-you lines are printed only for accepted sales.
        if (transactionType == TransactionType.SALE && !isRefused) {
            printer.printCenter("BREMENITE MOJ RAČUN ZA GORNJI ZNESEK");
            printer.newLine();
            printer.printCenter("HVALA ZA OBISK");
            printer.newLine();
        }
        if (isRefused) {
            printer.newLine();
            // getMessage cannot be null here, because isRefused is true only when the message
            // matched.
            printer.printCenterDoubleSize(slip.getMessage().trim());
            printer.newLine();
            printer.newLine();
        }

        // The three blank lines leave room above the line for a handwritten signature.
        if (slip.isSignatureRequired()) {
            printer.newLine();
            printer.newLine();
            printer.newLine();
            printer.println("PODPIS: ___________________________");
            printer.newLine();
        }

        printer.printCenter("SHRANITE POTRDILO");
        printer.newLine();

        // Both cryptogram fields must be present; they are printed joined on one line without a
        // separator.
        if (!StringUtils.isEmptyOrNull(slip.getCryptogramInformationData()) && !StringUtils.isEmptyOrNull(slip.getApplicationCryptogram())) {
            printer.println(slip.getCryptogramInformationData() + slip.getApplicationCryptogram());
        }

        this.print(preview);
    }

    /**
     * Returns an empty string, not the prefix alone, when the text is null or empty.
     */
    private String getNotNullText(String prefix, String text) {
        return StringUtils.isEmptyOrNull(text) ? "" : prefix + text;
    }

    private void printHeader() {
        ZMasterReportPrint.printHeader(printer, OrganizationUnitSettings.getInstance().getReceiptHeader());
    }
}
