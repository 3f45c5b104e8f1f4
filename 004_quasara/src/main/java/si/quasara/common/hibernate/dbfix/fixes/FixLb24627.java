/*
 * Deletes the CARDS row from advantik_modules in a single statement. When no such row exists,
 * nothing changes. The fix reports that it runs only once.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb24627 extends AbstractFix {
  @Override
  public String getUniqueCode() {
    return "LB-24627";
  }

  @Override
  public boolean runOnlyOnce() {
    return true;
  }

  @Override
  protected void onPerformFix(final Connection conn) throws SQLException, IOException {
    HibernateUtils.executeUpdate(conn, "DELETE FROM advantik_modules WHERE advantik_module_id = 'CARDS'");
  }
}
