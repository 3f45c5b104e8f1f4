/*
 * Replaces every ASK_EVERY_TIME stock update timestamp option with BEFORE_MIDNIGHT across
 * organization_unit_settings in one UPDATE. Rows holding any other option stay unchanged.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb24587 extends AbstractFix {
  @Override
  public String getUniqueCode() {
    return "LB-24587";
  }

  @Override
  public boolean runOnlyOnce() {
    return true;
  }

  @Override
  protected void onPerformFix(final Connection conn) throws SQLException, IOException {
    HibernateUtils.executeUpdate(conn, "UPDATE organization_unit_settings SET stock_update_timestamp_option = 'BEFORE_MIDNIGHT' WHERE stock_update_timestamp_option = 'ASK_EVERY_TIME'");
  }
}
