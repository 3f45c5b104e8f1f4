/*
 * Runs once under the code AP-383 and reconfigures every workstation whose workstation_type is
 * 'ANDROID'. It sets elements 6 and 7 of the flags array to true. It then gives each such
 * workstation the catalog shortcut pages whose upper-cased name is 'ANDROID' in place of its
 * current shortcut page links. All reads and writes share the one connection passed to
 * onPerformFix.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixAp383 extends AbstractFix {
    @Override
    public String getUniqueCode() {
        return "AP-383";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "UPDATE workstations SET flags[6] = true WHERE workstation_type = 'ANDROID';");
        HibernateUtils.executeUpdate(conn, "UPDATE workstations SET flags[7] = true WHERE workstation_type = 'ANDROID';");
        List<Long> androidWorkstationIds = findAllAndroidWorkstationIds(conn);
        List<Long> androidShortcutPages = findAndroidShortcutPages(conn);
        for (Long workstationId : androidWorkstationIds) {
            // Existing links go first, so the index numbering below restarts at 0; if no page is
            // named ANDROID, the workstation is left with no links.
            HibernateUtils.executeUpdate(conn, "DELETE FROM workstations_catalog_shortcut_pages WHERE workstation_id = " + workstationId);
            for (Long pageId : androidShortcutPages) {
                // The index is computed in the INSERT as the workstation's current maximum plus
                // one, or 0 when it has none; pages 12 then 15 get indexes 0 and 1.
                HibernateUtils.executeUpdate(conn, "INSERT INTO workstations_catalog_shortcut_pages (catalog_product_shortcut_page_id, index, workstation_id) " +
                        "VALUES (" + pageId + ", " +
                        "(SELECT COALESCE(MAX(index)+1,0) FROM workstations_catalog_shortcut_pages WHERE workstation_id = " + workstationId + ")," + workstationId + ");");
            }
        }
    }

    /**
     * The finally block closes the statement even when the query or a read throws; no matching
     * rows yield an empty list.
     */
    private List<Long> findAllAndroidWorkstationIds(Connection conn) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT id FROM workstations  WHERE workstation_type = 'ANDROID'");
            List<Long> list = new ArrayList<Long>();

            while (rs.next()) {
                list.add(rs.getLong(1));
            }

            rs.close();
            return list;
        } finally {
            stmt.close();
        }
    }

    private List<Long> findAndroidShortcutPages(Connection conn) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            // Upper-casing makes the name match case-insensitive, so 'Android' also qualifies.
            ResultSet rs = stmt.executeQuery("SELECT id FROM catalog_product_shortcut_pages  WHERE upper(name) = 'ANDROID'");
            List<Long> list = new ArrayList<Long>();

            while (rs.next()) {
                list.add(rs.getLong(1));
            }

            rs.close();
            return list;
        } finally {
            stmt.close();
        }
    }
}
