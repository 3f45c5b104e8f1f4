/*
 * Deletes the IBUTTON row from advantik_modules when no party role has a button code. A single
 * count over party_roles decides this, and the fix reports that it runs only once.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb24396 extends AbstractFix {
  @Override
  public String getUniqueCode() {
    return "LB-24396";
  }

  @Override
  public boolean runOnlyOnce() {
    return true;
  }

  @Override
  protected void onPerformFix(final Connection conn) throws SQLException, IOException {
    // As soon as one role has a button code, the module row is kept.
    if (!isAnyIButtonCodeSet(conn)) {
      HibernateUtils.executeUpdate(conn, "DELETE FROM advantik_modules WHERE advantik_module_id = 'IBUTTON'");
    }
  }

  private boolean isAnyIButtonCodeSet(final Connection conn) throws SQLException {
    // Returns true when the count of non-null button codes is above zero.
    final ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM party_roles WHERE button_code IS NOT NULL");
    try {
      rs.next();
      return rs.getLong(1) > 0;
    } finally {
      rs.close();
    }
  }
}
