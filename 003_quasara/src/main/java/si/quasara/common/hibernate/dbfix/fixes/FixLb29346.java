/*
 * Sets global settings flag 66 to whether any catalog entry has zz_bool1 true and belongs to a
 * product type with a positive packaging weight, as a step under code LB-29346 that returns true
 * from runOnlyOnce.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29346 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-29346";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.setGlobalSettingsFlag(conn, 66, hasCatalogProductsSoldByWeighingAndTaraSet(conn));
    }

    private boolean hasCatalogProductsSoldByWeighingAndTaraSet(Connection conn) throws SQLException {
        // The inner joins drop entries lacking a catalog_products row or a product type, and a
        // packaging_weight of null or 0 fails the > 0 test, so such entries never make the flag
        // true.
        ResultSet rs = conn.createStatement().executeQuery("SELECT 1" +
                " FROM catalog_entries ce" +
                " JOIN catalog_products cp ON cp.id = ce.id" +
                " JOIN product_types pt ON pt.id = cp.product_type_id" +
                " WHERE ce.zz_bool1 = true AND pt.packaging_weight > 0;"
        );

        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }
}
