/*
 * Links the catalog's shortcut page to every ANDROID workstation, but only when exactly one
 * shortcut page exists. It first loads all page ids and all ANDROID workstation ids into lists. It
 * then issues one insert per workstation into workstations_catalog_shortcut_pages.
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

public class FixLb24365 extends AbstractFix {
  @Override
  public String getUniqueCode() {
    return "LB-24365";
  }

  @Override
  public boolean runOnlyOnce() {
    return true;
  }

  @Override
  protected void onPerformFix(final Connection conn) throws SQLException, IOException {
    final List<Long> shortcutPages = findAllShortcutPages(conn);
    // With zero pages or several pages nothing is inserted.
    if (shortcutPages.size() == 1) {
      for (Long workstationId : findAllAndroidWorkstationIds(conn)) {
        // The index is computed inside the insert as the workstation's current maximum plus one,
        // or 0 when it has none, so existing pages at 0 and 1 put this page at 2.
        HibernateUtils.executeUpdate(conn, "INSERT INTO workstations_catalog_shortcut_pages" +
            " (catalog_product_shortcut_page_id, index, workstation_id)" +
            " VALUES (" + shortcutPages.get(0) + ", (SELECT COALESCE(MAX(index)+1,0) FROM workstations_catalog_shortcut_pages" +
            " WHERE workstation_id = " + workstationId + ")," +
            workstationId + ");");
      }
    }
  }

  private List<Long> findAllAndroidWorkstationIds(Connection conn) throws SQLException {
    final List<Long> list = new ArrayList<>();
    try (Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT id FROM workstations  WHERE workstation_type = 'ANDROID'")) {
      while (rs.next()) {
        list.add(rs.getLong(1));
      }
    }
    return list;
  }

  private List<Long> findAllShortcutPages(Connection conn) throws SQLException {
    final List<Long> list = new ArrayList<>();
    try (Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT id FROM catalog_product_shortcut_pages")) {
      while (rs.next()) {
        list.add(rs.getLong(1));
      }
    }
    return list;
  }
}
