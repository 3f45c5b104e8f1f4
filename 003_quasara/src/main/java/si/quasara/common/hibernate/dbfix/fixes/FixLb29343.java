/*
 * Recomputes the catalog_entries.zz_bool1 flag for every row in one UPDATE, as a step under code
 * LB-29343 that returns true from runOnlyOnce.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29343 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-29343";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // EXISTS yields true or false, never null, so each row is overwritten; it is true only
        // when the catalog_products row sharing the entry's id points to a product type with a
        // non-null packaging_weight, a kg or g metric code (compared in lower case) and
        // is_inventory_by_weighing false, and an entry with no such catalog_products row gets
        // false.
        HibernateUtils.executeUpdate(conn,
                "UPDATE catalog_entries " +
                "SET zz_bool1 = EXISTS " +
                    "(SELECT 1 " +
                    "FROM product_types " +
                    "WHERE packaging_weight IS NOT NULL AND id = (SELECT product_type_id FROM catalog_products WHERE id = catalog_entries.id) " +
                        "AND metric_id IN (SELECT id FROM metrics WHERE lower(code) IN ('kg', 'g')) " +
                        "AND is_inventory_by_weighing = false " +
                    ")"
        );
    }
}
