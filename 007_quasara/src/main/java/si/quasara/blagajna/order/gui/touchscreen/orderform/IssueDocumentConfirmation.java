/*
 * Asks the user to confirm issuing a document for a customer. handleConfirmation builds an
 * OK/Cancel dialog from the subclass's title and message, then routes the answer to onConfirmed or
 * onCanceled.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import javax.swing.JComponent;

import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;

public abstract class IssueDocumentConfirmation {

    private final JComponent parent;
    private final PartySummary customer;

    public IssueDocumentConfirmation(JComponent parent, PartySummary customer) {
        this.parent = parent;
        this.customer = customer;
    }

    protected PartySummary getCustomer() {
        return customer;
    }

    public void handleConfirmation() {
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(parent, getMessage(), getTitle(),
                MgOptionPane.OptionType.OK_CANCEL_OPTION);
        // Only an explicit OK confirms; cancel or any other answer, such as closing the dialog,
        // goes to onCanceled.
        if (answer == MgOptionPaneAnswer.OK) {
            onConfirmed();
        } else {
            onCanceled();
        }
    }

    abstract String getTitle();

    abstract String getMessage();

    public abstract void onCanceled();

    public abstract void onConfirmed();

}
