/*
 * Declares a run-once fix whose perform step changes nothing in the database. Its helper counts
 * party_roles rows with a non-null button_code and reports whether there is at least one.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb24388 extends AbstractFix {
  @Override
  public String getUniqueCode() {
    return "LB-24388";
  }

  @Override
  public boolean runOnlyOnce() {
    return true;
  }

  @Override
  protected void onPerformFix(final Connection conn) throws SQLException, IOException {
  }

  private boolean isAnyIButtonCodeSet(final Connection conn) throws SQLException {
    final ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM party_roles WHERE button_code IS NOT NULL");
    try {
      rs.next();
      return rs.getLong(1) > 0;
    } finally {
      rs.close();
    }
  }
}
