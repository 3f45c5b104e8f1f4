/*
 * Confirmation for issuing an original invoice: it fills in the title and a message naming the
 * purchaser, and leaves the OK and cancel handling to the concrete subclass.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import javax.swing.JComponent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.PartySummary;

public abstract class IssueOriginalInvoiceConfirmation extends IssueDocumentConfirmation {

    public IssueOriginalInvoiceConfirmation(JComponent parent, PartySummary customer) {
        super(parent, customer);
    }

    @Override
    String getTitle() {
        return I18n.i18n("IssueOriginalInvoiceConfirmation.Title",
                "Issue original invoice");
    }

    @Override
    String getMessage() {
        // Unlike the dispatch message, a single line break separates the text from the customer's
        // name.
        return I18n.i18n("IssueOriginalInvoiceConfirmation.Message",
                "You are about to issue original invoice to purchaser:\n{0}", getCustomer().getName());
    }

}
