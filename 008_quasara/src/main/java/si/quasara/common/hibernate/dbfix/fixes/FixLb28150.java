/*
 * Moves electronic payment ids from invoices onto their payments, then clears them from the
 * invoices. selectCandidates joins invoices to orders, payments and payment methods for invoices
 * whose electronic_payment_id is set and is not 'PrepaidCard'. updatePayments writes that id into
 * payments.zz_string2 for each qualifying candidate. onPerformFix then nulls the ids and most info
 * texts on invoices. The copy has to come first, because the clearing removes the values it reads.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;
import si.quasara.common.util.StringUtils;

public class FixLb28150 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-28150";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {

		updatePayments(conn);
		// Clears the id on every invoice, including 'PrepaidCard' invoices and those whose payment
		// was not updated.
		HibernateUtils.executeUpdate(conn, "UPDATE invoices SET electronic_payment_id = null WHERE electronic_payment_id IS NOT NULL");
		// Info containing the marker text anywhere is kept. Null info matches nothing, because NOT
		// LIKE on null is not true.
		HibernateUtils.executeUpdate(conn, "UPDATE invoices SET electronic_payment_info = null WHERE electronic_payment_info NOT LIKE "
				+ "'%MONETA TRANSAKCIJA%'");
	}

	private void updatePayments(Connection conn) throws SQLException {

		// All candidates are read and the query closed before any update is written.
		List<Candidate> candidates = selectCandidates(conn);


		for (Candidate candidate : candidates) {

			if (candidate.mustTransferIdFromInvoiceToPayment()) {
				// A PreparedStatement is created for each qualifying candidate and closed in
				// finally, even if executeUpdate throws.
				PreparedStatement ps = conn.prepareStatement("UPDATE payments SET zz_string2 = ? WHERE id = ?");
				try {
					ps.setString(1, candidate.electronicPaymentId);
					ps.setLong(2, candidate.paymentId);
					ps.executeUpdate();
				}
				finally {
					ps.close();
				}
			}
		}


	}

	/**
	 * Produces one candidate per joined row, so an invoice whose order has several payments yields
	 * one candidate per payment. Columns 5 and 4 are passed in that order because the Candidate
	 * constructor takes the info before the id.
	 */
	private List<Candidate> selectCandidates(Connection conn) throws SQLException {

		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT p.id, i.id, p.zz_string2, i.electronic_payment_id, i.electronic_payment_info, "
				+ "pm.code "
				+ "FROM invoices i JOIN orders o ON i.order_id = o.id JOIN payments p ON p.order_id = o.id JOIN payment_methods pm ON "
				+ "pm.id = p.payment_method_id "
				+ "WHERE i.electronic_payment_id IS NOT NULL AND i.electronic_payment_id != 'PrepaidCard'");
		List<Candidate> list = new ArrayList<FixLb28150.Candidate>();

		try {
			while(rs.next()) {

				list.add(new Candidate(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(5), rs.getString(4),
						rs.getString(6)));

			}
		}
		finally {
			// Closing the statement also closes its result set, as JDBC requires.
			stmt.close();
		}

		return list;

	}

	/**
	 * Holds one joined invoice and payment row. The decision methods below read paymentPaymentId,
	 * electronicPaymentId and paymentMethodCode.
	 */
	private class Candidate {
		long paymentId;
		long invoiceId;
		String paymentPaymentId;
		String electronicPaymentInfo;
		String electronicPaymentId;
		String paymentMethodCode;

		public Candidate(long paymentId, long invoiceId, String paymentPaymentId, String electronicPaymentInfo, String electronicPaymentId,
				String paymentMethodCode) {
			this.paymentId = paymentId;
			this.invoiceId = invoiceId;
			this.paymentPaymentId = paymentPaymentId;
			this.electronicPaymentInfo = electronicPaymentInfo;
			this.electronicPaymentId = electronicPaymentId;
			this.paymentMethodCode = paymentMethodCode;
		}

		/**
		 * Null counts as an empty string on both sides. So a null zz_string2 and an empty invoice
		 * id are equal, while null and 'ABC' are not.
		 */
		public boolean paymentIdsEquals() {
			return StringUtils.emptyIfNull(paymentPaymentId).equals(StringUtils.emptyIfNull(electronicPaymentId));
		}

		public boolean isIdSetOnPayment() {
			// This is true when paymentPaymentId is neither null nor empty.
			return !StringUtils.isEmptyOrNull(paymentPaymentId);
		}

		/**
		 * Example: a payment with zz_string2 null, invoice id 'ABC' and a plugin method code
		 * qualifies. If the invoice id were '', paymentIdsEquals would be true and the payment
		 * would be skipped.
		 */
		public boolean mustTransferIdFromInvoiceToPayment() {
			// It holds only when the ids differ, the payment has no id yet, and the method code is a
			// plugin code.
			return !paymentIdsEquals() && !isIdSetOnPayment() && PaymentPluginMethodCodeHelper.getInstance().isPluginCode(paymentMethodCode);
		}

	}


}
