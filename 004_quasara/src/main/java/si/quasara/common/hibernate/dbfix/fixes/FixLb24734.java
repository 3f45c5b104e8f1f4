/*
 * Removes six fixed privilege ids from role_privileges and then from user_privileges, with one
 * DELETE per table.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb24734 extends AbstractFix {
  @Override
  public String getUniqueCode() {
    return "LB-24734";
  }

  @Override
  public boolean runOnlyOnce() {
    return true;
  }

  @Override
  protected void onPerformFix(final Connection conn) throws SQLException, IOException {
    HibernateUtils.executeUpdate(conn, "DELETE FROM role_privileges WHERE privilege_id IN (14131,14139,131174,141332,141331,141611)");
    // Uses the same id list as the role_privileges delete, so both kinds of grant are removed.
    HibernateUtils.executeUpdate(conn, "DELETE FROM user_privileges WHERE privilege_id IN (14131,14139,131174,141332,141331,141611)");
  }
}
