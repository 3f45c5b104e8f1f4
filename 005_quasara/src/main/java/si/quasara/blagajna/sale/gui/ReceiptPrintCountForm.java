/*
 * Shows a table of receipt print-count lines, filtered through a ReceiptPrintCountFilterForm, with
 * columns for invoice number, print count, print timestamp and user. The edit side is only a
 * DummyForm. The invoice-number column renders a link whose Invoice is loaded by id from the
 * Hibernate session handed to the renderer.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.InvoiceLinkTableCellRenderer;
import si.quasara.blagajna.order.data.Invoice;

public class ReceiptPrintCountForm extends JTableAndEditForm<DummyForm<ReceiptPrintCountReportLine>, ReceiptPrintCountReportLine> {

    public ReceiptPrintCountForm() {
        // The column providers come from a static method because no instance method may be called
        // before the superclass constructor runs.
        super(I18n.i18n("ReceiptPrintCountForm.Title", "Receipt print counts"),
                new JSuperTable(getTableColumnProviders()),
                new ReceiptPrintCountFilterForm(),
                false, false, false, false);
    }

    @Override
    protected DummyForm createEditForm() {
        return new DummyForm();
    }

    /**
     * The property paths match the getters of ReceiptPrintCountReportLine (invoiceNumber,
     * countTotal, timestamp, username), so renaming a getter also means changing the path string
     * here.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("ReceiptPrintCountForm.InvoiceNumberColumn", "Number"), String.class, "invoiceNumber", new InvoiceLinkTableCellRenderer<ReceiptPrintCountReportLine>() {
                    @Override
                    protected Invoice getInvoice(ReceiptPrintCountReportLine value, Session session) {
                        // Looks the invoice up by the row's stored id rather than by its number;
                        // Hibernate's session.get returns null when no invoice with that id
                        // exists.
                        return ((Invoice) session.get(Invoice.class, value.getInvoiceId()));
                    }
                }),
                new PropertyPathTableColumnProvider(I18n.i18n("ReceiptPrintCountForm.PrintCountColumn", "Print count"), Integer.class, "countTotal"),
                new PropertyPathTableColumnProvider(I18n.i18n("ReceiptPrintCountForm.PrintTimestampColumn", "Print timestamp"), Date.class, "timestamp"),
                new PropertyPathTableColumnProvider(I18n.i18n("ReceiptPrintCountForm.UserColumn", "User"), String.class, "username"));
    }

}
