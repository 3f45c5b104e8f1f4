/*
 * Numbers catalog products from 0 within each parent category, in order of internal name and then
 * id. Each number is written as text into zz_string2 of the catalog_entries row with the same id.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25159 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25159";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Populate zz_string2 fields by category
        try (Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery(
                    "select id, parent_catalog_category_id from catalog_products order by parent_catalog_category_id, internal_name, id");
            int index = 0;
            long currentCategoryId = -1L;
            while (rs.next()) {
                Long id = rs.getLong(1);
                Long categoryId = rs.getLong(2);
                // Rows arrive sorted by category, so a change of category id restarts the count.
                // Products A and B in category 7, then C in category 9, get 0, 1 and 0. A null
                // category is read by getLong as 0.
                if (currentCategoryId != categoryId) {
                    currentCategoryId = categoryId;
                    index = 0;
                }
                HibernateUtils.executeUpdate(conn, "UPDATE catalog_entries SET zz_string2 = '"
                        + index + "' WHERE id = " + id);
                ++index;
            }
            rs.close();
        }
    }

}
