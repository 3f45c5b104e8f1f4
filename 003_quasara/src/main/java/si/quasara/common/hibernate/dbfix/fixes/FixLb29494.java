/*
 * Fills daily_offer_types.zz_long1 on every row from the organization units used by daily offers,
 * as a step under code LB-29494 that returns true from runOnlyOnce.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29494 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-29494";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        List<Long> usedOrganizationIds = getUsedOrganizationIds(conn);

        // Exactly one distinct unit, for example {7}, writes 7 to every row; no units write the
        // default_party_id from global_settings instead; two or more, such as {7, 9}, leave the
        // table unchanged.
        if (usedOrganizationIds.size() == 1) {
            HibernateUtils.executeUpdate(conn, "UPDATE daily_offer_types SET zz_long1 = " + usedOrganizationIds.get(0));
        } else if (usedOrganizationIds.size() == 0) {
            HibernateUtils.executeUpdate(conn, "UPDATE daily_offer_types SET zz_long1 = (SELECT default_party_id FROM global_settings)");
        }
    }

    /**
     * Collects the distinct ids in the order the database returns them; the list is empty when
     * daily_offers has no row with a unit set.
     */
    private List<Long> getUsedOrganizationIds(Connection conn) throws SQLException {
        List<Long> ids = new ArrayList<Long>();
        // A null organization_unit_id is skipped, so it does not count as a distinct value.
        ResultSet rs = conn.createStatement().executeQuery("SELECT DISTINCT organization_unit_id FROM daily_offers WHERE organization_unit_id IS NOT NULL");

        try {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } finally {
            rs.close();
        }

        return ids;
    }
}
