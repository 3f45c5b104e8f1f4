/*
 * Builds log lines that append a fixed description of one payment to the caller's message: its id,
 * pending timestamp and terminal, plus the invoice number and transaction id when present.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.PaymentTerminalIntegrationType;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

public class LogMessageBuilder {

    private Payment payment;
    private PaymentTerminal terminal;

    public LogMessageBuilder(Payment payment, PaymentTerminal terminal) {
        this.payment = payment;
        this.terminal = terminal;
    }

    public @NotNull String build(String message) {
        return build(message, null);
    }

    /**
     * For a local terminal the terminal part reads like "T1 (IP: x)", otherwise "(CLOUD API)". The
     * invoice part is left out when the payment has none. A null or empty transactionId drops the
     * transaction part. The message is trimmed, so it must not be null.
     */
    public @NotNull String build(String message, String transactionId) {
        Invoice invoice = payment.getInvoice();

        return message.trim()
                + " @ Payment ID: " + payment.getId()
                + ", Payment pending timestamp: " + I18n.i18n(payment.getPendingFromTimestamp(), DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD)
                + ", Terminal: " + terminal.getTerminalId() + " " + (terminal.getIntegrationType() == PaymentTerminalIntegrationType.LOCAL ? "(IP: " + terminal.getIp() + ")" : "(CLOUD API)")
                + (invoice != null ? ", Invoice: " + invoice.getNumber().getFullNumber() + " (ID " + invoice.getId() + ")" : "")
                + (StringUtils.isEmptyOrNull(transactionId) ? "" : ", Transaction ID: " + transactionId);
    }
}
