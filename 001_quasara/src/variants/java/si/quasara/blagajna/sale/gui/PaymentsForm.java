/*
 * Defines the payments window: a read-only table of PaymentsSummary rows filled through
 * PaymentsFilterForm, with no edit form. The column list is fixed at construction. It has an
 * organization unit column only when the default party has several organization units. The invoice
 * and order number cells are rendered as links that load their entity by the row's id.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.OrderLinkTableCellRenderer;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.InvoiceLinkTableCellRenderer;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;

public class PaymentsForm extends JTableAndEditForm<DummyForm<PaymentsSummary>, PaymentsSummary> {

    public PaymentsForm() {
        // Passes the localized title, the table built from the column providers and a new filter
        // form; createEditForm returns null in place of an edit form.
        super(
                I18n.i18n("PaymentsForm.Title", "Payments"),
                new JSuperTable(getTableColumnProviders()),
                new PaymentsFilterForm(),
                false,
                false,
                false,
                false
        );
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // List order is the column order, and each property path names a PaymentsSummary getter;
        // when the default party has a single organization unit the first entry is null instead of
        // a column provider.
        return Arrays.asList(
                Party.defaultParty().hasMultipleOrganizationUnits() ? new PropertyPathTableColumnProvider(I18n.i18n("PaymentsForm.orgUnitName", "Org. unit"), String.class, "orgUnitName", false) : null,
                new PropertyPathTableColumnProvider(I18n.i18n("PaymentsForm.paymentTimestamp", "Timestamp"), Date.class, "paymentTimestamp"),
                new PropertyPathTableColumnProvider(I18n.i18n("PaymentsForm.paymentAmount", "Amount"), Money.class, "paymentAmount").makeSummable(),
                new PropertyPathTableColumnProvider(I18n.i18n("PaymentsForm.paymentMethod", "Payment method"), String.class, "paymentMethod"),
                new PropertyPathTableColumnProvider(I18n.i18n("PaymentsForm.purchaserName", "Purchaser name"), String.class, "purchaserName"),
                new PropertyPathTableColumnProvider(I18n.i18n("PaymentsForm.invoiceNumber", "Invoice number"), DocumentNumber.class, "invoiceNumber", new InvoiceLinkTableCellRenderer<PaymentsSummary>() {
                    @Override
                    protected Invoice getInvoice(PaymentsSummary value, Session session) {
                        // Looks up the invoice by the id carried in the row, within the session
                        // the renderer supplies, so the link opens the persisted invoice.
                        long id = value.getInvoiceId();
                        return (Invoice) session.get(Invoice.class, id);
                    }
                }),
                new PropertyPathTableColumnProvider(I18n.i18n("PaymentsForm.orderNumber", "Order number"), DocumentNumber.class, "orderNumber", new OrderLinkTableCellRenderer<PaymentsSummary>() {
                    @Override
                    protected Order getOrder(PaymentsSummary value, Session session) {
                        // Same lookup for the order, using the row's order id.
                        long id = value.getOrderId();
                        return (Order) session.get(Order.class, id);
                    }
                }),
                new PropertyPathTableColumnProvider(I18n.i18n("PaymentsForm.salesAgentName", "Sales agent name"), String.class, "salesAgentName"),
                new PropertyPathTableColumnProvider(I18n.i18n("PaymentsForm.orderInitatorName", "Order initiator name"), String.class, "orderInitatorName")
        );
    }

    @Override
    protected DummyForm<PaymentsSummary> createEditForm() {
        return null;
    }
}
