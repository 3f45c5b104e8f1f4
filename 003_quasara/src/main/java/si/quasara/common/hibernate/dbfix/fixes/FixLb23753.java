package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import si.quasara.blagajna.Mediator;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

/**
 * Gives every workstation whose quasara_uuid is null or empty a freshly generated random UUID.
 */
public class FixLb23753 extends AbstractFix {

    private static final String TEMPLATE_DB_NAME_PREFIX = "advantik_prazna";

    @Override
    public String getUniqueCode() {
        return "LB-23753";
    }

    @Override
    public boolean runOnlyOnce() {
        // Runs every time rather than once, so workstations added later without a UUID are also
        // filled in; rows that already have one are never touched.
        return false;
    }

    @Override
    public void performFix(Connection conn) throws SQLException, IOException {
        // template databases are skipped
        if (!isTemplateDatabase()) {
            super.performFix(conn);
        }
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        List<Long> workstationIds = findWorkstationIdsWithoutGuid(conn);

        if (workstationIds.isEmpty()) {
            LOG.info("No workstations without GUID. Fix LB-23753 made no changes.");
            return;
        }

        for (Long workstationId : workstationIds) {
            // Each row gets its own UUID, so no two workstations end up sharing one.
            HibernateUtils.executeUpdate(conn, "UPDATE workstations SET quasara_uuid = '" + UUID.randomUUID().toString() + "' WHERE id = " + workstationId);
        }
    }

    private List<Long> findWorkstationIdsWithoutGuid(Connection conn) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT id FROM workstations WHERE quasara_uuid IS NULL OR quasara_uuid = ''");
        List<Long> ids = new ArrayList<Long>();
        try {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } finally {
            rs.close();
        }
        return ids;
    }

    private boolean isTemplateDatabase() {
        // Only the name prefix is compared, so any database whose name begins with it counts as a
        // template.
        return Mediator.getInstance().getDatabaseName().startsWith(TEMPLATE_DB_NAME_PREFIX);
    }
}
