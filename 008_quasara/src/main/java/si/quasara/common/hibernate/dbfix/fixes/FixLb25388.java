/*
 * Database fix, run once, that adds an index named card_events_card_id_index on
 * card_events.card_id. All of its work happens in onPerformFix.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25388 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25388";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        String indexName = "card_events_card_id_index";

        // The existence check comes first because creating an index under a name that already
        // exists fails. Without it, a rerun or a database that already has the index would abort
        // the fix.
        if (!HibernateUtils.indexExists(conn, indexName)) {
            HibernateUtils.executeUpdate(conn, "CREATE INDEX " + indexName + " ON card_events (card_id)");
        }
    }

}
