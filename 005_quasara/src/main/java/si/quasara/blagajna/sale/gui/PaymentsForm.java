/*
 * Defines a payments listing: a table whose rows are PaymentsSummary objects, narrowed by a
 * PaymentsFilterForm and with no edit form. Each column reads one summary property by its path
 * under a localized header, and the amount column is marked summable. The invoice and order number
 * columns use link renderers that load the full Invoice or Order entity by the id held in the
 * summary, through the Hibernate session the renderer passes in.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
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

/**
 * The generic arguments fix PaymentsSummary as the row type and DummyForm of that same type as the
 * edit-form type.
 */
public class PaymentsForm extends JTableAndEditForm<DummyForm<PaymentsSummary>, PaymentsSummary> {
    public PaymentsForm() {
        // The column list comes from a static helper because an argument to super(...) is
        // evaluated before the object exists, so no instance method could be called there.
        super(
            I18n.i18n(
                "PaymentsForm.Title",
                "Payments"
            ),
            new JSuperTable(getTableColumnProviders()),
            new PaymentsFilterForm(),
            false,
            false,
            false,
            false
        );
    }

    /**
     * Each entry pairs a header text with the value class of the column and the PaymentsSummary
     * property path it reads; the array is wrapped in a fixed-size list.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(new AbstractTableColumnProvider[]{
            new PropertyPathTableColumnProvider(
                I18n.i18n(
                    "PaymentsForm.paymentTimestamp",
                    "Timestamp"
                ),
                Date.class,
                "paymentTimestamp"
            ),
            new PropertyPathTableColumnProvider(
                I18n.i18n(
                    "PaymentsForm.paymentAmount",
                    "Amount"
                ),
                Money.class,
                "paymentAmount"
            ).makeSummable(),
            new PropertyPathTableColumnProvider(
                I18n.i18n(
                    "PaymentsForm.paymentMethod",
                    "Payment method"
                ),
                String.class,
                "paymentMethod"
            ),
            new PropertyPathTableColumnProvider(
                I18n.i18n(
                    "PaymentsForm.purchaserName",
                    "Purchaser name"
                ),
                String.class,
                "purchaserName"
            ),
            new PropertyPathTableColumnProvider(
                I18n.i18n(
                    "PaymentsForm.invoiceNumber",
                    "Invoice number"
                ),
                DocumentNumber.class,
                "invoiceNumber",
                new InvoiceLinkTableCellRenderer<PaymentsSummary>() {
                    // Turns a summary row into its Invoice entity so the link renderer has
                    // something to open.
                    @Override
                    protected Invoice getInvoice(PaymentsSummary value, Session session) {
                        long id = value.getInvoiceId();
                        // Hibernate's session.get returns null when no invoice has this id, so a
                        // summary pointing at a deleted invoice gives null here rather than an
                        // exception.
                        return (Invoice)  session.get(Invoice.class, id);
                    }
                }
            ),
            new PropertyPathTableColumnProvider(
                I18n.i18n(
                    "PaymentsForm.orderNumber",
                    "Order number"
                ),
                DocumentNumber.class,
                "orderNumber",
                new OrderLinkTableCellRenderer<PaymentsSummary>() {
                    // Mirrors the invoice renderer above, but resolves the row's Order entity from
                    // the order id.
                    @Override
                    protected Order getOrder(PaymentsSummary value, Session session) {
                        long id = value.getOrderId();
                        // As with the invoice, session.get yields null when no order matches the
                        // id.
                        return (Order)  session.get(Order.class, id);
                    }
                }
            ),
            new PropertyPathTableColumnProvider(
                I18n.i18n(
                    "PaymentsForm.salesAgentName",
                    "Sales agent name"
                ),
                String.class,
                "salesAgentName"
            ),
            new PropertyPathTableColumnProvider(
                I18n.i18n(
                    "PaymentsForm.orderInitatorName",
                    "Order initiator name"
                ),
                String.class,
                "orderInitatorName"
            )
        });
    }

    /**
     * No edit form is created for payment rows; DummyForm only fills the generic type parameter of
     * the superclass.
     */
    @Override
    protected DummyForm<PaymentsSummary> createEditForm() {
        return null;
    }
}
