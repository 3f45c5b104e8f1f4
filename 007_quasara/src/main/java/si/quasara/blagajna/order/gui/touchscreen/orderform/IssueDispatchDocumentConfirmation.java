/*
 * Supplies the title and a purchaser-naming message for confirming a dispatch document, while the
 * OK and cancel actions stay abstract for the caller to implement.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import javax.swing.JComponent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.PartySummary;

public abstract class IssueDispatchDocumentConfirmation extends IssueDocumentConfirmation {

    public IssueDispatchDocumentConfirmation(JComponent parent, PartySummary customer) {
        super(parent, customer);
    }

    @Override
    String getTitle() {
        return I18n.i18n("IssueDispatchDocumentConfirmation.Title",
                "Issue dispatch document");
    }

    @Override
    String getMessage() {
        // The customer's name fills the {0} placeholder, so a null customer fails here when the
        // dialog is built.
        return I18n.i18n("IssueDispatchDocumentConfirmation.Message",
                "You are about to issue dispatch document to purchaser:\n\n{0}",
                getCustomer().getName());
    }

}
