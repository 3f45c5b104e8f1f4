/*
 * Handles bank accounts with no bank_id, as a step under code LB-29702 that returns true from
 * runOnlyOnce: those no received invoice refers to are deleted, and those still referenced are
 * marked deleted.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29702 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-29702";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "DELETE FROM bank_accounts WHERE id IN (SELECT id FROM bank_accounts ba " +
                "WHERE ba.bank_id IS NULL AND NOT EXISTS(SELECT id FROM received_invoices WHERE bank_account_id = ba.id))");

        // Accounts still used by received_invoices are only flagged, so those invoices keep
        // pointing at an existing row; accounts with a bank_id are untouched by both statements.
        HibernateUtils.executeUpdate(conn, "UPDATE bank_accounts SET deleted = true WHERE id IN (SELECT id FROM bank_accounts ba " +
                "WHERE ba.bank_id IS NULL AND EXISTS(SELECT id FROM received_invoices WHERE bank_account_id = ba.id))");
    }
}
