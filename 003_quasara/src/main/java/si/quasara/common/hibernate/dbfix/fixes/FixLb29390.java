/*
 * Deletes every advantik_modules row whose advantik_module_id is 'ADVANCE_PAYMENT_DOCUMENTS', as a
 * step under code LB-29390 that returns true from runOnlyOnce; when no such row exists the DELETE
 * changes nothing.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29390 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-29390";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "DELETE FROM advantik_modules WHERE advantik_module_id = 'ADVANCE_PAYMENT_DOCUMENTS'");
    }
}
