/*
 * Drops the invoice and advance-payment-document number uniqueness triggers, but only when
 * NonFiscalParties.isNonFiscal accepts the default party name read from the database; runs as a
 * step under code LB-29429 that returns true from runOnlyOnce.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.party.data.common.NonFiscalParties;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29429 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-29429";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // For any other party name the step issues no statements; IF EXISTS keeps the drops from
        // failing when a trigger is already gone.
        if (NonFiscalParties.isNonFiscal(HibernateUtils.getDefaultPartyName(conn))) {
            HibernateUtils.executeUpdate(conn, "DROP TRIGGER IF EXISTS check_advanced_payment_document_number_uniqueness_trigger ON advance_payment_documents");
            HibernateUtils.executeUpdate(conn, "DROP TRIGGER IF EXISTS check_invoice_number_uniqueness_trigger ON invoices");
        }
    }
}
