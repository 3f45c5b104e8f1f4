/*
 * Runs once under the code LB-21741 and adds an index on order_lines.invoice_id named
 * order_lines_invoice_id_index, skipping the CREATE when an index by that name already exists.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb21741 extends AbstractFix {
    @Override
    public String getUniqueCode() {
        return "LB-21741";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // The check is by name only, so an index with this name but other columns also counts as
        // present.
        if (!HibernateUtils.indexExists(conn, "order_lines_invoice_id_index")) {
            HibernateUtils.executeUpdate(conn, "CREATE INDEX order_lines_invoice_id_index ON order_lines (invoice_id)");
        }
    }
}
