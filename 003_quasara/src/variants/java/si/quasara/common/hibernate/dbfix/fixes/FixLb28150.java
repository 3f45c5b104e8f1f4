/*
 * Moves electronic payment ids from invoices onto their payments and then clears invoice-side
 * payment data, as a step under code LB-28150 that returns true from runOnlyOnce. selectCandidates
 * reads invoice and payment pairs of the same order into Candidate objects. updatePayments then
 * writes the invoice's id into payments.zz_string2 where Candidate says so, and only after that
 * are the invoice columns cleared.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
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
        // Must run before the updates below, because candidates are chosen by a non-null
        // invoices.electronic_payment_id that those updates set to null.
        updatePayments(conn);

        HibernateUtils.executeUpdate(conn, "UPDATE invoices SET electronic_payment_id = null WHERE electronic_payment_id IS NOT NULL");
        // Info containing 'MONETA TRANSAKCIJA' is kept; rows whose info is null do not match NOT
        // LIKE and stay null.
        HibernateUtils.executeUpdate(conn, "UPDATE invoices SET electronic_payment_info = null WHERE electronic_payment_info NOT LIKE '%MONETA TRANSAKCIJA%'");
    }

    private void updatePayments(Connection conn) throws SQLException {
        for (Candidate candidate : selectCandidates(conn)) {
            if (candidate.mustTransferIdFromInvoiceToPayment()) {
                // Single quotes are doubled for the SQL literal, so an id ab'c is written as
                // 'ab''c'.
                HibernateUtils.executeUpdate(conn, "UPDATE payments SET zz_string2 = '" + candidate.electronicPaymentId.replace("'", "''") + "' WHERE id = " + candidate.paymentId);
            }
        }
    }

    private List<Candidate> selectCandidates(Connection conn) throws SQLException {
        Statement stmt = conn.createStatement();
        ResultSet rs;
        try {
            // Yields one row per invoice and payment sharing an order, skipping invoices without
            // an electronic id or with the id 'PrepaidCard'.
            rs = stmt.executeQuery(
                "SELECT p.id, i.id, p.zz_string2, i.electronic_payment_id, i.electronic_payment_info, pm.code " +
                "FROM invoices i " +
                "JOIN orders o ON i.order_id = o.id " +
                "JOIN payments p ON p.order_id = o.id " +
                "JOIN payment_methods pm ON pm.id = p.payment_method_id " +
                "WHERE i.electronic_payment_id IS NOT NULL " +
                "AND i.electronic_payment_id != 'PrepaidCard'");
        } catch (SQLException e) {
            // On a failed query the statement is closed here, since the finally below is not yet
            // reached.
            stmt.close();
            throw e;
        }

        List<Candidate> list = new ArrayList<Candidate>();
        try {
            while (rs.next()) {
                list.add(new Candidate(
                        rs.getLong(1),
                        rs.getLong(2),
                        rs.getString(3),
                        rs.getString(4),
                        rs.getString(5),
                        rs.getString(6)));
            }
        } finally {
            // The nested finally closes the statement even when closing the result set throws.
            try {
                rs.close();
            } finally {
                stmt.close();
            }
        }
        return list;
    }

    private class Candidate {

        long paymentId;
        long invoiceId;
        String paymentPaymentId;
        String electronicPaymentInfo;
        String electronicPaymentId;
        String paymentMethodCode;

        public Candidate(long paymentId, long invoiceId, String paymentPaymentId, String electronicPaymentId, String electronicPaymentInfo, String paymentMethodCode) {
            this.paymentId = paymentId;
            this.invoiceId = invoiceId;
            this.paymentPaymentId = paymentPaymentId;
            this.electronicPaymentInfo = electronicPaymentInfo;
            this.electronicPaymentId = electronicPaymentId;
            this.paymentMethodCode = paymentMethodCode;
        }

        /**
         * Null and empty count as equal, so a null payment id matches an invoice id that is the
         * empty string.
         */
        public boolean paymentIdsEquals() {
            return StringUtils.emptyIfNull(paymentPaymentId).equals(StringUtils.emptyIfNull(electronicPaymentId));
        }

        /**
         * Returns true when the payment's zz_string2 is neither null nor empty.
         */
        public boolean isIdSetOnPayment() {
            return !StringUtils.isEmptyOrNull(paymentPaymentId);
        }

        /**
         * The id is copied only when the payment has no id yet, differs from the invoice's and its
         * method is a plugin code. Payments that already have an id are left as they are.
         */
        public boolean mustTransferIdFromInvoiceToPayment() {
            // Example: payment zz_string2 null, invoice id 123 and a plugin method code give true;
            // an empty invoice id already equals the null payment id, so it gives false.
            return !paymentIdsEquals() && !isIdSetOnPayment() && PaymentPluginMethodCodeHelper.getInstance().isPluginCode(paymentMethodCode);
        }
    }
}
