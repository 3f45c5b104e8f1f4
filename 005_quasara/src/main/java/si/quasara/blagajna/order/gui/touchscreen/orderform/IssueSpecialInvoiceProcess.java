package si.quasara.blagajna.order.gui.touchscreen.orderform;

import javax.swing.JComponent;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SpecialInvoiceType;

/**
 * Class responsible for executing process of issuing a special invoice.
 */
public class IssueSpecialInvoiceProcess extends IssueReceiptProcess {

    private SpecialInvoiceType type;

    public IssueSpecialInvoiceProcess(JComponent parent, Session session, SpecialInvoiceType type) {
        // Always starts from a freshly created order, so the valid-invoice and existing-payment
        // checks in the base class do not apply.
        super(parent, session, SalesOrder.createNewOrder());
        this.type = type;
    }

    /**
     * No default payment is added to the special invoice.
     */
    @Override
    protected void addPayments() {
        // Do nothing at the moment.
    }

    @Override
    protected void issueInvoice() {
        setInvoice(getOrder().issueSpecialInvoice(type));
    }

    @Override
    void showOrderTotalOnPosDisplay() {
        // Don't set sum values at the moment.
    }

    /**
     * The till check is skipped, so a special invoice can be issued without an acquired till.
     */
    @Override
    protected void checkTillAcquired() {
        // Ignore for now.
    }
}
