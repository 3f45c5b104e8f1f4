/*
 * Runs once under the code LB-23629 and, when db_info lacks an executed_fixes column, adds it as
 * TEXT. It then finds PostgreSQL indexes whose names contain db_info_fix_lb_ and records each
 * one's converted code through FixUtils.addToAlreadyExecutedFix. The column must exist before
 * those codes are recorded.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;
import si.quasara.common.hibernate.dbfix.FixUtils;
import si.quasara.common.util.StringUtils;

public class FixLb23629 extends AbstractFix {

    /**
     * Shared by the existence check and the ALTER TABLE, so both always refer to the same column.
     */
    private static final String EXECUTED_FIXES_COLUMN_NAME = "executed_fixes";

    @Override
    public String getUniqueCode() {
        return "LB-23629";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // When the column already exists nothing runs, so a repeat call neither alters the table
        // nor records codes again.
        if (!executedFixesFieldExists(conn)) {
            createExecutedField(conn);
            transferExecutedFixesFromOldWay(conn);
        }
    }

    private void createExecutedField(Connection conn) throws SQLException {
        HibernateUtils.executeUpdate(conn, "ALTER TABLE db_info ADD COLUMN " + EXECUTED_FIXES_COLUMN_NAME + " TEXT;");
    }

    private void transferExecutedFixesFromOldWay(Connection conn) throws SQLException {
        List<String> executedFixes = new ArrayList<String>();
        Statement stmt = conn.createStatement();
        try {
            // relkind 'i' limits pg_class rows to indexes, and the ~ regex matches the text
            // anywhere in the name.
            ResultSet rs = stmt.executeQuery("SELECT relname FROM pg_class WHERE relname ~ 'db_info_fix_lb_' AND relkind='i';");
            while (rs.next()) {
                executedFixes.add(rs.getString(1));
            }
        } finally {
            stmt.close();
        }

        // Codes are recorded only after the statement is closed, so FixUtils runs its own work on
        // the connection.
        for (String fixIndexName : executedFixes) {
            String fixUniqueCode = fixCodeFromIndexName(fixIndexName);
            FixUtils.addToAlreadyExecutedFix(conn, fixUniqueCode);
        }
    }

    /**
     * Strips the db_info_fix_ prefix, then turns underscores into dashes and upper-cases, so
     * db_info_fix_lb_21697 becomes LB-21697.
     */
    private String fixCodeFromIndexName(String fixIndexName) {
        String fixCode = StringUtils.removeSubString(fixIndexName, "db_info_fix_");
        fixCode = fixCode.replace("_", "-");
        return fixCode.toUpperCase();
    }
}
