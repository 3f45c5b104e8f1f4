/*
 * Confirmation for issuing a representation, with a fixed title and a message naming the recipient
 * customer; callers still implement the confirm and cancel actions.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import javax.swing.JComponent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.PartySummary;

public abstract class IssueRepresentationConfirmation extends IssueDocumentConfirmation {

    public IssueRepresentationConfirmation(JComponent parent, PartySummary customer) {
        super(parent, customer);
    }

    @Override
    String getTitle() {
        return I18n.i18n("IssueRepresentationConfirmation.Title",
                "Issue representation");
    }

    @Override
    String getMessage() {
        // The customer's name replaces {0}, so getCustomer must not return null.
        return I18n.i18n("IssueRepresentationConfirmation.Message",
                "You are about to issue representation to:\n{0}", getCustomer().getName());
    }

}
