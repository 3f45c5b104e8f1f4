/*
 * Once per database, turns on the CONSUMPTIONS module when at least one organization unit has
 * settings flag 1 set, and leaves modules unchanged otherwise.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25105 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25105";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Enable the consumptions module if any org unit has flag 1 set
        if (HibernateUtils.isFlagEnabledOnAnyOrgUnitSettings(conn, 1)) {
            HibernateUtils.enableAdvantikModule(conn, AdvantikModule.CONSUMPTIONS);
        }
    }

}
