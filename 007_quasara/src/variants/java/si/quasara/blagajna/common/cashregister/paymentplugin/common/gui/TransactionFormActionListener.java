/*
 * Handles the action commands of AbstractTransactionForm for the dialog that hosts it. CLOSE
 * disposes the dialog. A content update re-packs and re-centres the dialog. CANCEL re-packs the
 * dialog and passes the stored payment and Hibernate session to the subclass's onCancel. Any other
 * command is ignored.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.gui.MgDialog;

/**
 * Used as common listener for transaction forms
 * 
 */
public abstract class TransactionFormActionListener implements ActionListener {

	private MgDialog dialog;
	private Payment transitionPayment;
	private final Session session;

	public TransactionFormActionListener(final MgDialog dialog, final Payment transitionPayment, Session session) {
		this.dialog = dialog;
		this.transitionPayment = transitionPayment;
		this.session = session;
	}

	public void actionPerformed(final ActionEvent e) {
		if (AbstractTransactionForm.CLOSE.equals(e.getActionCommand())) {
			dialog.dispose();
		}
		else if (AbstractTransactionForm.FORM_CONTENT_UPDATED_ACTION_COMMAND.equals(e.getActionCommand())) {
			// Any error from resizing is caught here, so it does not propagate back into the
			// form's fireActionPerformed loop.
			try {
				dialog.pack();
				dialog.reCenter();
			}
			catch(Throwable ignored){}
		}
		else if (AbstractTransactionForm.CANCEL.equals(e.getActionCommand())) {
			dialog.pack();
			onCancel(transitionPayment, session);
		}
	}

	protected abstract void onCancel(final Payment transitionPayment, final Session session);
}
