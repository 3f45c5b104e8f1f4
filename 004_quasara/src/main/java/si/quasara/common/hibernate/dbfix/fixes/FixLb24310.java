/*
 * Sets zz_string1 to REGULAR on every fiscalisation_events row where it is NULL or empty, in a
 * single UPDATE, and leaves rows holding any other value as they are. The fix reports that it runs
 * only once.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb24310 extends AbstractFix {
  @Override
  public String getUniqueCode() {
    return "LB-24310";
  }

  @Override
  public boolean runOnlyOnce() {
    return true;
  }

  @Override
  protected void onPerformFix(Connection conn) throws SQLException, IOException {
    HibernateUtils.executeUpdate(conn, "UPDATE fiscalisation_events SET zz_string1 = 'REGULAR' WHERE zz_string1 IS NULL OR zz_string1 = '';");
  }
}
