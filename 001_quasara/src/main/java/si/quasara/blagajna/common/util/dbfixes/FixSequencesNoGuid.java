/*
 * Runs the same sequence fix as its parent but turns the GUID step into a no-op, so guid_seq keeps
 * its current value.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.ProgressCallBack;

public class FixSequencesNoGuid extends FixSequences {

    /**
     * Zaporedja za GUID ne posodablja.
     */
    @Override
    protected void handleGuid(Connection conn, ProgressCallBack progressCallBack, int idSuffix) throws SQLException {
    }

    @Override
    public String getDescription() {
        return "Popravi sekvence v bazi (brez GUID) tako da ne prihaja do podvajanj id-jev in številk dokumentov";
    }
}
