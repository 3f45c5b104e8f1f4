/*
 * Looks up the accepted payments for this workstation's default Six terminal that are still in the
 * Six transition or status-unknown state, doing so on a background thread. The thread opens its
 * own Hibernate session, resolves the terminal, queries matching payments that carry an electronic
 * payment id, and closes the session on every path.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.six;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.paymentplugin.DefaultPaymentTerminalProvider;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

public class OnStartupQueueInitializer {

	public void initialize() {
		// A new thread is started on each call, so initialize returns at once and the query does
		// not hold up startup.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Session session = HibernateUtils.createSession();
				try {
					PaymentTerminal terminal = DefaultPaymentTerminalProvider.getInstance().getTerminal(Workstation.currentWorkstation(session));
					// A workstation with no default terminal has nothing to look up; the finally
					// block still closes the session on this early return.
					if (terminal == null) {
						return;
					}
					// Only payments with an electronic payment id are selected, and the invoice is
					// fetch-joined so it loads together with each payment.
					final Query query = session.createQuery("SELECT ape FROM AcceptedPayment ape JOIN ape.paymentMethod pm JOIN ape.order o JOIN FETCH ape.invoice i" +
							" WHERE (pm.code = :transitionPaymentCode OR pm.code = :unknownPaymentCode) AND ape.electronicPaymentId IS NOT NULL AND ape.terminalId = :terminalIds");
					query.setParameter("transitionPaymentCode", PaymentPluginMethod.SIX_TRANSITION_PAYMENT_CODE.getCode());
					query.setParameter("unknownPaymentCode", PaymentPluginMethod.SIX_STATUS_UNKNOWN_PAYMENT_CODE.getCode());
					// Despite its name, terminalIds binds a single terminal id, which is compared
					// by equality.
					query.setParameter("terminalIds", terminal.getTerminalId());
					final List<AcceptedPayment> payments = query.list();
					for (AcceptedPayment payment : payments) {
					}
				} catch (UserException e) {
					//ignore
				} finally {
					// Closing here covers the normal path, the early return and a caught
					// UserException alike.
					session.close();
				}
			}

		}).start();
	}

}
