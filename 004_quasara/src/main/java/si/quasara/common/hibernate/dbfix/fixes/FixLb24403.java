/*
 * Fills zz_string1 on parties with the name chosen by their roles' public_name_option: the full
 * name, first name, nickname or username. It uses one UPDATE per option. A party whose role has
 * none of these options keeps its value.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb24403 extends AbstractFix {
  @Override
  public String getUniqueCode() {
    return "LB-24403";
  }

  @Override
  public boolean runOnlyOnce() {
    return true;
  }

  @Override
  protected void onPerformFix(final Connection conn) throws SQLException, IOException {
    HibernateUtils.executeUpdate(conn, "UPDATE parties SET zz_string1 = name WHERE id IN (SELECT pr.party_id FROM party_roles pr WHERE pr.public_name_option = 'FULL_NAME')");
    HibernateUtils.executeUpdate(conn, "UPDATE parties SET zz_string1 = first_name WHERE id IN (SELECT pr.party_id FROM party_roles pr WHERE pr.public_name_option = 'FIRST_NAME')");
    HibernateUtils.executeUpdate(conn, "UPDATE parties SET zz_string1 = nick_name WHERE id IN (SELECT pr.party_id FROM party_roles pr WHERE pr.public_name_option = 'NICKNAME')");
    // Takes the username of one 'User' role of the party (LIMIT 1), or NULL when it has none. The
    // statements run in this order, so a party whose roles carry several options ends with the
    // value of the last matching statement.
    HibernateUtils.executeUpdate(conn, "UPDATE parties p SET zz_string1 = (SELECT pr2.username FROM party_roles pr2 WHERE pr2.party_id = p.id AND pr2.discriminator = 'User' LIMIT 1)" +
        " WHERE p.id IN (SELECT pr.party_id FROM party_roles pr WHERE pr.public_name_option = 'USERNAME')");
  }
}
