/*
 * Shows a stored invoice read-only: its number, a cancelled marker, the issue date and due date,
 * the invoiced and paid amounts, a table of accepted payments, and an order lines table. The
 * constructor first has $$$setupUI$$$ build the grid of fields and titled panels. It then puts an
 * OrderLinesTable and a JSuperTable into those panels and replaces the panel titles with localized
 * text. updateForm fills every field from one Invoice and replaces both tables' contents, so it
 * can be called again for another invoice. getComponent exposes the root panel.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelSetImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.gui.edit.OrderLinesTable;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

/**
 * Invoice event form.
 */
public class InvoiceEventForm implements EventForm<Invoice> {

    private JPanel mainPanel;
    /**
     * Displays the invoice's event timestamp, and is also the base from which the payment due date
     * is computed.
     */
    private JDateChooser dateCreatedField;

    private JPanel orderLinesPanel;

    private MgTextField invoiceNumberField;

    private JMoneyField invoiceAmountField;
    private JMoneyField amountPaidField;

    /**
     * Holds the payments table; $$$setupUI$$$ gives it a titled border but no layout of its own,
     * so it keeps the JPanel default until the constructor sets a BorderLayout.
     */
    private JPanel paymentsPanel;
    private JDateChooser paymentDueDateField;

    /**
     * Visible only while the shown invoice is cancelled, as set on each updateForm call.
     */
    private MgLabel cancelledLabel;

    private OrderLinesTable orderLinesTable;
    private JSuperTable paymentsTable;

    @SuppressWarnings("WeakerAccess")
    public InvoiceEventForm() {
        // Must come before the lines below, which use orderLinesPanel, paymentsPanel and
        // cancelledLabel; all of these are created here.
        $$$setupUI$$$();
        orderLinesTable = new OrderLinesTable();

        orderLinesPanel.setLayout(new BorderLayout());
        orderLinesPanel.add(orderLinesTable);

        paymentsTable = new JSuperTable(getPaymentsTableColumnProviders());
        paymentsPanel.setLayout(new BorderLayout());
        paymentsPanel.add(paymentsTable);
        // The marker text is drawn in cyan (RGB 0, 255, 255).
        cancelledLabel.setForeground(new Color(0, 255, 255));

        // The casts rely on $$$setupUI$$$ having given both panels a TitledBorder; any other
        // border would throw ClassCastException.
        TitledBorder titledBorder = (TitledBorder) paymentsPanel.getBorder();
        // The localized text, with the given English fallback, overwrites the fixed title set
        // during layout.
        titledBorder.setTitle(I18n.i18n("InvoiceEventForm.PaymentEventsPanelTitle", "Payments"));
        titledBorder = (TitledBorder) orderLinesPanel.getBorder();
        titledBorder.setTitle(I18n.i18n("InvoiceEventForm.OrderLinesPanelTitle", "Order Lines"));
    }

    /**
     * Builds a new list of five payment columns on each call. Each column reads a property path
     * from the row object, and nested paths such as paymentMethod.name go through an intermediate
     * object.
     */
    public static List<? extends TableColumnProvider> getPaymentsTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider("paymentDate",
                        I18n.i18n("InvoiceEventForm.PaymentEventsTable.PaymentDateColumn", "Payment date"),
                        Date.class,
                        "timestamp", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                new PropertyPathTableColumnProvider("paymentMethod",
                        I18n.i18n("InvoiceEventForm.PaymentEventsTable.PaymentMethodColumn", "Payment method"),
                        String.class,
                        "paymentMethod.name"),
                new PropertyPathTableColumnProvider("moneyReceivedOrPaid",
                        I18n.i18n("InvoiceEventForm.PaymentEventsTable.MoneyReceivedColumn", "Money received"),
                        Money.class,
                        "moneyReceivedOrPaid"),
                new PropertyPathTableColumnProvider("moneyReturned",
                        I18n.i18n("InvoiceEventForm.PaymentEventsTable.MoneyReturnedColumn", "Money returned"),
                        Money.class,
                        "moneyReturned"),
                new PropertyPathTableColumnProvider("moneyPaidInOrderCurrency",
                        I18n.i18n("InvoiceEventForm.PaymentEventsTable.AmountPaidColumn", "Money paid in order currency"),
                        Money.class,
                        "moneyPaidInOrderCurrency")
        );
    }

    @Override
    public JPanel getComponent() {
        return mainPanel;
    }

    @Override
    public void updateForm(Invoice invoice) {
        // Needs a non-null invoice number; getFullNumber supplies the displayed text.
        invoiceNumberField.setText(invoice.getNumber().getFullNumber());

        cancelledLabel.setVisible(invoice.isCancelled());

        // The issue date shown is the invoice's event timestamp, and the same value is reused for
        // the due date below.
        Date dateCreated = invoice.getEventTimestamp();
        dateCreatedField.setDate(dateCreated);
        // The due date is not stored; it is derived by passing the issue date and the invoice's
        // payment-due day count to DateUtils.addDays.
        paymentDueDateField.setDate(DateUtils.addDays(dateCreated, invoice.getPaymentDueDays()));

        // The amount on the invoice is the gross total.
        Money totalDue = invoice.getGrossTotal();
        invoiceAmountField.setMoney(totalDue);

        // The order lines table is refreshed through its own updateTable method, unlike the
        // payments table, which gets a new list model.
        orderLinesTable.updateTable(invoice.getOrderLines());

        // A null amount paid clears amountPaidField.
        Money totalPaid = invoice.getAmountPaid();
        amountPaidField.setMoney(totalPaid);
        // Only accepted payments are listed, and each call wraps them in a new model that replaces
        // the rows of any previously shown invoice.
        paymentsTable.setListModel(new MutableListModelSetImpl<>(invoice.getAcceptedPayments()));
    }

    /**
     * Builds the form layout (UI designer generated).
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // The grid has five rows and four columns: number and cancelled marker in row 0, the two
        // dates in row 1, and the two amounts in row 2. Payments in row 3 and order lines in row 4
        // each span all four columns.
        mainPanel.setLayout(new GridLayoutManager(5, 4, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel dateOfIssueLabel = new MgLabel();
        dateOfIssueLabel.setText("Date of issue:");
        dateOfIssueLabel.setZz_i18n("InvoiceEventForm.DateOfIssueLabel");
        mainPanel.add(dateOfIssueLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        dateCreatedField = new JDateChooser();
        // Disabled rather than set non-editable, so users cannot change the date; the text fields
        // below stay enabled but not editable.
        dateCreatedField.setEnabled(false);
        mainPanel.add(dateCreatedField, new GridConstraints(1, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        MgLabel paymentDueDateLabel = new MgLabel();
        paymentDueDateLabel.setText("Payment due date:");
        paymentDueDateLabel.setZz_i18n("InvoiceEventForm.PaymentDueDateLabel");
        mainPanel.add(paymentDueDateLabel, new GridConstraints(1, 2, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        paymentDueDateField = new JDateChooser();
        paymentDueDateField.setEnabled(false);
        mainPanel.add(paymentDueDateField, new GridConstraints(1, 3, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        MgLabel invoiceNumberLabel = new MgLabel();
        invoiceNumberLabel.setText("Invoice number:");
        invoiceNumberLabel.setZz_i18n("InvoiceEventForm.InvoiceNumberLabel");
        mainPanel.add(invoiceNumberLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        invoiceNumberField = new MgTextField();
        invoiceNumberField.setEditable(false);
        invoiceNumberField.setEnabled(true);
        mainPanel.add(invoiceNumberField,
                new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
        MgLabel amountOnInvoiceLabel = new MgLabel();
        amountOnInvoiceLabel.setText("Amount on invoice:");
        amountOnInvoiceLabel.setZz_i18n("InvoiceEventForm.AmountOnInvoice");
        mainPanel.add(amountOnInvoiceLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel amountPaidLabel = new MgLabel();
        amountPaidLabel.setText("Amount paid:");
        amountPaidLabel.setZz_i18n("InvoiceEventForm.AmountPaidField");
        mainPanel.add(amountPaidLabel, new GridConstraints(2, 2, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        invoiceAmountField = new JMoneyField();
        // The amount cannot be typed into, but the field stays enabled so its value remains
        // readable.
        invoiceAmountField.setAmountEditable(false);
        invoiceAmountField.setEnabled(true);
        invoiceAmountField.setToolTipText("Ordersi18n:InvoiceEventForm.amountOfInvoiceLabel");
        mainPanel.add(invoiceAmountField, new GridConstraints(2, 1, 1, 1, 0, 0, 4, 0, null, null, null, 0, false));
        amountPaidField = new JMoneyField();
        amountPaidField.setAmountEditable(false);
        amountPaidField.setEnabled(true);
        mainPanel.add(amountPaidField, new GridConstraints(2, 3, 1, 1, 0, 0, 4, 0, null, null, null, 0, false));
        paymentsPanel = new JPanel();
        mainPanel.add(paymentsPanel, new GridConstraints(3, 0, 1, 4, 0, 3, 3, 3, null, null, null, 0, false));
        // The constructor casts this border to TitledBorder and relabels it, so it must stay a
        // titled border.
        paymentsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Payments"));
        orderLinesPanel = new JPanel();
        orderLinesPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(orderLinesPanel, new GridConstraints(4, 0, 1, 4, 0, 3, 3, 5, null, null, null, 0, false));
        // The constructor relies on this also being a TitledBorder.
        orderLinesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Order Lines"));
        cancelledLabel = new MgLabel();
        cancelledLabel.setText("[Cancelled]");
        cancelledLabel.setZz_i18n("InvoiceEvent.Cancelled");
        // Placed in the last column of the top row, next to the invoice number; updateForm decides
        // whether it shows.
        mainPanel.add(cancelledLabel, new GridConstraints(0, 3, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    }

    /**
     * Returns the same root panel as getComponent.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
