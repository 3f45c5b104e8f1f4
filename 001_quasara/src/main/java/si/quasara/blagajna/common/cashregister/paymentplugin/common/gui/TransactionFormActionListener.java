/*
 * Routes three action commands from a payment transaction dialog. A close command disposes the
 * dialog. A form-updated command repacks and recenters the dialog on the Swing event thread, but
 * only while it is showing. A cancel command repacks it and then hands the payment and Hibernate
 * session stored at construction to the subclass's onCancel.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.gui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.gui.MgDialog;

public abstract class TransactionFormActionListener implements ActionListener {

    private static final Logger LOG = Logger.getLogger(TransactionFormActionListener.class);

    private MgDialog dialog;
    private Payment transitionPayment;
    private final Session session;

    public TransactionFormActionListener(MgDialog dialog, Payment transitionPayment, Session session) {
        this.dialog = dialog;
        this.transitionPayment = transitionPayment;
        this.session = session;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Commands are matched by exact string, and any other command is ignored.
        if ("CloseTransactionDialog".equals(e.getActionCommand())) {
            dialog.dispose();
        } else if ("AbstractTransactionFormUpdated".equals(e.getActionCommand())) {
            // Layout failures are only logged, so an error while scheduling the repack does not
            // escape the listener.
            try {
                if (dialog.isVisible()) {
                    EventQueue.invokeLater(() -> {
                        dialog.pack();
                        dialog.reCenter();
                    });
                }
            } catch (Throwable throwable) {
                LOG.error("Can not pack and recenter dialog.", throwable);
            }
        } else if ("CancelTransactionAction".equals(e.getActionCommand())) {
            // Because the work is queued with invokeLater, onCancel runs after the current event
            // finishes, and always after the dialog has been repacked.
            EventQueue.invokeLater(() -> {
                dialog.pack();
                onCancel(transitionPayment, session);
            });
        }
    }

    /**
     * Subclass hook for the cancel path; it receives the same payment and session objects that
     * were passed to the constructor.
     */
    protected abstract void onCancel(Payment transitionPayment, Session session);
}
