/*
 * Sets organization unit settings flag 105 to true for all organization units through a single
 * HibernateUtils call. The fix reports that it runs only once.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb24402 extends AbstractFix {
  @Override
  public String getUniqueCode() {
    return "LB-24402";
  }

  @Override
  public boolean runOnlyOnce() {
    return true;
  }

  @Override
  protected void onPerformFix(final Connection conn) throws SQLException, IOException {
    HibernateUtils.setAllOrgUnitSettingsFlag(conn, 105, true);
  }
}
