/*
 * Removes a fixed set of privilege ids from both role_privileges and user_privileges, with one
 * DELETE per table. Rows with other privilege ids stay unchanged.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb24616 extends AbstractFix {
  @Override
  public String getUniqueCode() {
    return "LB-24616";
  }

  @Override
  public boolean runOnlyOnce() {
    return true;
  }

  @Override
  protected void onPerformFix(Connection conn) throws SQLException, IOException {
    HibernateUtils.executeUpdate(conn, "DELETE FROM role_privileges WHERE privilege_id IN (13105,131172,141601,141602,141605,141610,1416101,24156,241561,241562,241563,14158,1411116,1411120,141613,141618,13504,13506,14151,14152,14153,13315)");
    // Uses the same id list as the role_privileges delete, so role and user grants of these
    // privileges are removed together.
    HibernateUtils.executeUpdate(conn, "DELETE FROM user_privileges WHERE privilege_id IN (13105,131172,141601,141602,141605,141610,1416101,24156,241561,241562,241563,14158,1411116,1411120,141613,141618,13504,13506,14151,14152,14153,13315)");
  }
}
