/*
 * Sets global settings flag 62 to whether any catalog entry has zz_bool1 true, as a step under
 * code LB-29345 that returns true from runOnlyOnce.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29345 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-29345";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.setGlobalSettingsFlag(conn, 62, hasCatalogProductsSoldByWeighing(conn));
    }

    /**
     * Returns true as soon as one matching row exists, since rs.next() is checked once; an empty
     * catalog_entries table gives false, and entries with zz_bool1 null or false never count.
     */
    private boolean hasCatalogProductsSoldByWeighing(Connection conn) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT 1 FROM catalog_entries WHERE zz_bool1 = true;");

        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }
}
