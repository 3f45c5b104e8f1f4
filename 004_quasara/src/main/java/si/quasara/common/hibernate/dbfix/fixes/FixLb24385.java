/*
 * Sets global settings flag 39 to whether person parties are in use, meaning parties with
 * discriminator 'P'. They count as in use if any geographic address or any party relationship is
 * attached to one. The flag is written in both cases, so it also becomes false when neither is
 * found.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb24385 extends AbstractFix {
  @Override
  public String getUniqueCode() {
    return "LB-24385";
  }

  @Override
  public boolean runOnlyOnce() {
    return true;
  }

  @Override
  protected void onPerformFix(final Connection conn) throws SQLException, IOException {
    // The relationships count runs only when no address was found, because || stops at the first
    // true.
    HibernateUtils.setGlobalSettingsFlag(conn, 39,
        isUsingAddressesOnPersons(conn) || isUsingPersonsRelationships(conn));
  }

  private boolean isUsingAddressesOnPersons(final Connection conn) throws SQLException {
    final ResultSet rs = conn.createStatement().executeQuery("SELECT count(ga.id) FROM geographic_addresses ga JOIN parties p ON p.id = ga.party_id WHERE p.discriminator = 'P'");
    try {
      rs.next();
      // One address on a party with discriminator 'P' is enough.
      return rs.getLong(1) > 0;
    } finally {
      rs.getStatement().close();
    }
  }

  private boolean isUsingPersonsRelationships(final Connection conn) throws SQLException {
    // A party matches whether it is the supplier or the client side of the relationship.
    final ResultSet rs = conn.createStatement().executeQuery("SELECT count(pr.id) FROM party_relationships pr JOIN parties p ON pr.supplier_party_id = p.id OR pr.client_party_id = p.id WHERE p.discriminator = 'P'");
    try {
      rs.next();
      return rs.getLong(1) > 0;
    } finally {
      rs.getStatement().close();
    }
  }

}
