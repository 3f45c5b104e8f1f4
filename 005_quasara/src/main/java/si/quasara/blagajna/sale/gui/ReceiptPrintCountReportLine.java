/*
 * One row of the receipt print-count report: the invoice id and number, when it was printed, the
 * print count and the user. Fields are set only in the constructor and read through getters; there
 * are no setters.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Date;

import si.quasara.blagajna.order.gui.DocumentNumber;

public class ReceiptPrintCountReportLine {

    /**
     * Kept apart from invoiceNumber so the table's link renderer can load the Invoice entity by
     * primary key.
     */
    private long invoiceId;
    private Date timestamp;
    private DocumentNumber invoiceNumber;
    private int countTotal;
    private String username;


    public ReceiptPrintCountReportLine(long invoiceId, Date timestamp, DocumentNumber invoiceNumber, int countTotal, String username) {
        this.invoiceId = invoiceId;
        this.timestamp = timestamp;
        this.invoiceNumber = invoiceNumber;
        this.countTotal = countTotal;
        this.username = username;
    }


    public long getInvoiceId() {
        return invoiceId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public DocumentNumber getInvoiceNumber() {
        return invoiceNumber;
    }

    public int getCountTotal() {
        return countTotal;
    }

    public String getUsername() {
        return username;
    }
}
