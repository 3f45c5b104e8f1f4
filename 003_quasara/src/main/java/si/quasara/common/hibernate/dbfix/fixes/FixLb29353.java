/*
 * Moves selling, non-deleted product types measured in the 'kos' metric whose current bill of
 * materials, if any, uses NO_INVENTORY, over to the 'x' metric together with their order lines.
 * Nothing happens when no 'x' metric row exists. Runs as a step under code LB-29353 that returns
 * true from runOnlyOnce.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29353 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-29353";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        if (hasXMetric(conn)) {
            // The LEFT JOIN only attaches bills with a null to_date; a type qualifies when it has
            // no such bill (bom.id null) or that bill's inventory_keeping_method is NO_INVENTORY.
            String productTypesIdsSql = "(SELECT pt.id " +
                    "FROM product_types pt " +
                    "LEFT JOIN bill_of_materials bom ON bom.parent_product_type_id = pt.id and bom.to_date IS NULL " +
                    "WHERE pt.deleted = false AND pt.selling = true AND pt.metric_id IN (SELECT id FROM metrics WHERE code = 'kos') " +
                        "AND (bom.inventory_keeping_method = 'NO_INVENTORY' OR bom.id is NULL))";

            // Order lines go first because the subquery matches on metric 'kos'; once
            // product_types are switched to 'x' it would match nothing. Lines with a null
            // quantity_metric_id fail the <> test and stay unchanged.
            HibernateUtils.executeUpdate(conn,
                        "UPDATE order_lines " +
                        "SET quantity_metric_id = (SELECT id FROM metrics WHERE code = 'x') " +
                        "WHERE quantity_metric_id <> (SELECT id FROM metrics WHERE code = 'x') " +
                            "AND product_type_id IN " + productTypesIdsSql
            );

            HibernateUtils.executeUpdate(conn,
                        "UPDATE product_types " +
                        "SET metric_id = (SELECT id FROM metrics WHERE code = 'x') " +
                        "WHERE id IN " + productTypesIdsSql
            );
        }
    }

    private boolean hasXMetric(Connection conn) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT 1 FROM metrics WHERE code = 'x'");
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

}
