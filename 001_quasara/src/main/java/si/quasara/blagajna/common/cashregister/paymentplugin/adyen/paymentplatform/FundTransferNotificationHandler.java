package si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.dao.PaymentDAO;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.payment.platform.ecr.dto.v1.FundTransferStatus;
import si.quasara.payment.platform.ecr.dto.v1.FundTransferType;
import si.quasara.payment.platform.ecr.dto.v1.notification.FundTransferStatusUpdate;

/**
 * Handles fund transfer notifications received from the Payment Platform.
 * 
 */
public abstract class FundTransferNotificationHandler {

	private static final Logger LOG = Logger.getLogger(FundTransferNotificationHandler.class);

	private final FundTransferStatusUpdate statusUpdate;

	public FundTransferNotificationHandler(FundTransferStatusUpdate statusUpdate) {
		this.statusUpdate = statusUpdate;
	}

	/**
	 * Each path ends in exactly one ack() or nack(), unless an IOException propagates.
	 */
	public void handle() throws IOException {
		try {

			// these transfer types are acknowledged without updating a payment
			FundTransferType type = statusUpdate.getType();
			if (type == FundTransferType.CORRECTION
					|| type == FundTransferType.PAYOUT
					|| type == FundTransferType.PAYOUT_FEE
					|| type == FundTransferType.ONLINE_SERVICE_FEE) {
				ack();
				return;
			}

			Session session = HibernateUtils.createSession();
			try {
				Payment payment = PaymentDAO.getInstance(session).findByElectronicPaymentId(
						statusUpdate.getFundTransferId());
				// An unknown transfer ID is acked, because redelivery could never match a payment.
				if (payment == null) {
					LOG.info("Payment for transfer ID " + statusUpdate.getFundTransferId() + " not found.");
					ack(); // prevent resending unprocessable message
					return;
				}

				LOG.info("New status " + statusUpdate.getNewStatus()
						+ " for payment ID " + payment.getId() + " received.");
				Transaction tx = session.beginTransaction();
				// Any status other than COMPLETED, failures included, leaves the payment pending.
				payment.setPending(statusUpdate.getNewStatus() != FundTransferStatus.COMPLETED);
				payment.save(session);
				tx.commit();
				// Acked only after commit, so the message is removed only once the change is
				// stored. If the commit throws, the message is nacked instead.
				ack();
			} finally {
				// Closed on every path, the early ack included.
				session.close();
			}
		} catch (IOException ioe) {
			// An IOException, including one from ack() itself, goes to the caller instead of
			// triggering nack().
			throw ioe;
		} catch (Exception e) {
			LOG.error("Unexpected exception while handling FundTransferStatusUpdate notification: "
					+ statusUpdate.getFundTransferId(), e);
			nack();
		}
	}

	abstract void ack() throws IOException;

	abstract void nack() throws IOException;
}
