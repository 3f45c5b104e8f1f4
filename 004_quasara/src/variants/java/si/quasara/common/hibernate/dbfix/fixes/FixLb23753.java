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

public class FixLb23753 extends AbstractFix {

    private static final String TEMPLATE_DB_NAME_PREFIX = "advantik_prazna";

    @Override
    public String getUniqueCode() {
        return "LB-23753";
    }

    @Override
    public boolean runOnlyOnce() {
        // Returning false lets the fix run every time fixes are performed. Repeat runs touch only
        // workstations whose zz_string1 is still null or empty.
        return false;
    }

    @Override
    public void performFix(Connection conn) throws SQLException, IOException {
        // Databases whose name starts with the template prefix are skipped before the base class
        // does any of its work.
        if (!isTemplateDatabase()) {
            super.performFix(conn);
        }
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Each workstation gets its own random UUID. The ids are collected and the result set
        // closed before any update runs.
        for (Long workstationId : findWorkstationIdsWithoutGuid(conn)) {
            HibernateUtils.executeUpdate(conn, "UPDATE workstations SET zz_string1 = '" + UUID.randomUUID().toString() + "' WHERE id = " + workstationId);
        }
    }

    private List<Long> findWorkstationIdsWithoutGuid(Connection conn) throws SQLException {
        // Both NULL and the empty string count as a missing GUID.
        ResultSet rs = conn.createStatement().executeQuery("SELECT id FROM workstations WHERE zz_string1 IS NULL OR zz_string1 = ''");
        List<Long> ids = new ArrayList<Long>();
        try {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        }
        finally {
            rs.close();
        }
        return ids;
    }

    private boolean isTemplateDatabase() {
        return Mediator.getInstance().getDatabaseName().startsWith(TEMPLATE_DB_NAME_PREFIX);
    }
}
