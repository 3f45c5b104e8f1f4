/*
 * Chooses and builds the report used to print a document, asking the user through dialogs where a
 * setting or the document leaves a choice open. PurchaseOrderForm.DummyEvent documents get a price
 * differences report, sales orders get an A4 invoice or a sales document, and any other order gets
 * a purchase document report. The invoice and sales-document paths may show confirmation or
 * selection dialogs, and a cancel in any of them makes the factory return null, so callers must
 * treat null as an abandoned print.
 */
package si.quasara.blagajna.order;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.gui.edit.PurchaseOrderForm;
import si.quasara.blagajna.order.invoice.A4Invoice;
import si.quasara.blagajna.order.invoice.GroupInvoicePrintStyle;
import si.quasara.blagajna.order.invoice.PurchaseDocumentReport;
import si.quasara.blagajna.order.invoice.ReceiptMasterReport;
import si.quasara.blagajna.order.invoice.ReceiptPriceDifferencesReport;
import si.quasara.blagajna.order.invoice.SalesDocumentReportFactory;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.order.printabledocument.PrintableInvoice;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.panel.OkCancelPanel;

public class ReceiptMasterReportFactory {

    /**
     * Both shorter overloads default the missing flags to true; the flags only reach the A4
     * invoice path.
     */
    public static ReceiptMasterReport createReceiptMasterReport(JComponent owner, PrintableDocument document) {
        return createReceiptMasterReport(owner, document, true);
    }

    public static ReceiptMasterReport createReceiptMasterReport(
        JComponent owner, PrintableDocument document, boolean increasePrintCounter) {
        return createReceiptMasterReport(owner, document, increasePrintCounter, true);
    }

    public static ReceiptMasterReport createReceiptMasterReport(
        JComponent owner, PrintableDocument document, boolean increasePrintCounter, boolean printTempEInvoiceComment) {
        // A DummyEvent is handled before getOrder() is read from the document.
        if (document instanceof PurchaseOrderForm.DummyEvent) {
            PurchaseOrderForm.DummyEvent dummyEvent = (PurchaseOrderForm.DummyEvent) document;
            return new ReceiptPriceDifferencesReport(dummyEvent.getReceiptDocument());
        } else if (document.getOrder().isSalesOrder()) {
            if (document instanceof PrintableInvoice) {
                PrintableInvoice printableInvoice = (PrintableInvoice) document;
                return createA4Invoice(owner, printableInvoice, increasePrintCounter, printTempEInvoiceComment);
            } else {
                return createA4SalesDocument(owner, document);
            }
        } else {
            // Non-sales orders ignore both flags and always pass true as the second constructor
            // argument.
            return new PurchaseDocumentReport(document, true);
        }
    }

    /**
     * Returns null when the user cancels the payments question or leaves the group print style
     * dialog without OK; otherwise it builds the invoice from the answers.
     */
    private static ReceiptMasterReport createA4Invoice(
        JComponent owner, PrintableInvoice document, boolean increasePrintCounter, boolean printTempEInvoiceComment) {
        boolean showPaymentsEnteredAfterInvoiceWasIssued;
        // ALWAYS and NEVER decide without asking; any other option asks, but only when the invoice
        // has accepted payments.
        switch (OrganizationUnitSettings.getInstance().getA4InvoicePaymentsPrintOption()) {
            case ALWAYS:
                showPaymentsEnteredAfterInvoiceWasIssued = true;
                break;
            case NEVER:
                showPaymentsEnteredAfterInvoiceWasIssued = false;
                break;
            default:
                if (document.getInvoice().getAcceptedPayments().isEmpty()) {
                    showPaymentsEnteredAfterInvoiceWasIssued = false;
                } else {
                    MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner,
                        I18n.i18n("OrderUtils.PrintAllPaymentsOnInvoiceMessage",
                            "Do you want the payments that were entered after the invoice was issued to be printed as well?"),
                        I18n.i18n("OrderUtils.PrintAllPaymentsOnInvoiceTitle",
                            "Print all payments"),
                        MgOptionPane.OptionType.YES_NO_CANCEL_OPTION,
                        MgOptionPane.MessageType.QUESTION_MESSAGE);
                    if (answer == MgOptionPaneAnswer.CANCEL) {
                        return null;
                    } else {
                        // NO gives false here, the same result as an invoice without payments.
                        showPaymentsEnteredAfterInvoiceWasIssued = (answer == MgOptionPaneAnswer.YES);
                    }
                }
        }
        GroupInvoicePrintStyle groupInvoicePrintStyle = null;
        // Group orders also need a print style, and closing the style dialog without OK returns
        // null.
        if (document.getOrder().isGroupOrder()) {
            groupInvoicePrintStyle = selectGroupInvoicePrintStyle(owner);
            if (groupInvoicePrintStyle == null) {
                return null;
            }
        }
        return new A4Invoice(document,
            showPaymentsEnteredAfterInvoiceWasIssued, groupInvoicePrintStyle, increasePrintCounter, printTempEInvoiceComment);
    }

    static ReceiptMasterReport createA4SalesDocument(JComponent owner, PrintableDocument document) {
        boolean pricesVisible = true;
        // Asks only for documents whose prices are optional: CANCEL abandons printing, YES shows
        // prices, and any other answer hides them.
        if (document.arePricesOptional()) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner,
                    I18n.i18n("OrderUtils.ShowPricesOnDispatchDocumentMessage",
                            "Do you want the item prices to be displayed on the document?"),
                    I18n.i18n("OrderUtils.ShowPricesOnDispatchDocumentTitle", "Prices option"),
                    MgOptionPane.OptionType.YES_NO_CANCEL_OPTION);
            if (answer == MgOptionPaneAnswer.CANCEL) {
                return null;
            }
            pricesVisible = answer == MgOptionPaneAnswer.YES;
        }
        return SalesDocumentReportFactory.create(document, pricesVisible);
    }

    /**
     * Shows a dialog for picking the group invoice print style, preselecting the style stored in
     * the current user's internal properties. OK stores the pick back there and returns it, while
     * any other close returns null.
     */
    public static GroupInvoicePrintStyle selectGroupInvoicePrintStyle(JComponent owner) {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new MgLabel(I18n.widgetI18n("OrderUtils.GroupInvoicePrintStyleLabel", "Data to print:")),
            BorderLayout.BEFORE_LINE_BEGINS);
        final JSelectField selectField = new JSelectField();
        selectField.setOptions(GroupInvoicePrintStyle.values());
        selectField.setSelectedOption(User.currentUser().getInternalProperties().getGroupInvoicePrintStyle());
        selectField.setVerticalLayout(true);
        panel.add(selectField);
        OkCancelPanel okCancelPanel = new OkCancelPanel(panel);
        // A one-element array lets the anonymous listener, which can only capture effectively
        // final locals, hand the choice back; it stays null unless OK is pressed.
        final GroupInvoicePrintStyle[] groupInvoicePrintStyle = new GroupInvoicePrintStyle[1];
        final MgDialog dialog = new MgDialog(owner,
            I18n.i18n("OrderUtils.GroupInvoicePrintStyleTitle", "Group Invoice Print Options"), okCancelPanel);
        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    groupInvoicePrintStyle[0] = (GroupInvoicePrintStyle) selectField.getSelectedOption();
                    User.currentUser().getInternalProperties().setGroupInvoicePrintStyle(groupInvoicePrintStyle[0]);
                }
                // The dialog is disposed on every action, whether OK or not.
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
        return groupInvoicePrintStyle[0];
    }

}
