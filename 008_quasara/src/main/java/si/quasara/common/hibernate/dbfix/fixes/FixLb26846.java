/*
 * Run-once fix that creates invoices_electronic_payment_id_index on
 * invoices.electronic_payment_id.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb26846 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-26846";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Checking by name first lets the fix pass on a database that already has this index.
        // There, CREATE INDEX with the same name would fail and stop the fix.
        if (!HibernateUtils.indexExists(conn, "invoices_electronic_payment_id_index")) {
            HibernateUtils.executeUpdate(conn, "CREATE INDEX invoices_electronic_payment_id_index ON invoices (electronic_payment_id);");
        }
    }

}
