/*
 * Pads every 8-character SWIFT code in banks to 11 characters by appending 'XXX'. For example, an
 * 8-character value becomes 11 characters, while values of any other length, and NULLs, are left
 * as they are.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb30900 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-30900";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "UPDATE banks SET swift = swift || 'XXX' WHERE LENGTH(swift) = 8");
    }

}
