/*
 * Extends the base schema info with the replication slaves read from audit.replication_slaves.
 * After the inherited initialization, each row's id suffix is appended to a list, and its address
 * and skip-master-to-slave flag are stored in maps keyed by that suffix. The getters then hand out
 * these collections.
 */
package si.quasara.blagajna.replication_daemon;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses schema info and gathers extra settings used by the master (the configured
 * replication slaves with their address and settings).
 */
public class MasterSchemaInfo extends SchemaInfo {
    /**
     * Configured clients.
     */
    private List<Integer> idSuffixes = new ArrayList<Integer>();
    private Map<Integer, String> slaveAddress = new HashMap<Integer, String>();
    private Map<Integer, Boolean> skipMasterToSlave = new HashMap<Integer, Boolean>();

    @Override
    protected void initialize(Connection conn) throws SQLException {
        super.initialize(conn);

        Statement stmt = conn.createStatement();
        ResultSet replicationSlaves = stmt.executeQuery(
                "SELECT id_suffix, ip_address, skip_master_to_slave, skip_slave_to_master FROM audit.replication_slaves");
        while (replicationSlaves.next()) {
            int otherIdSuffix = replicationSlaves.getInt(1);
            // A suffix listed twice is appended twice here, while the maps keep only the last
            // row's values.
            idSuffixes.add(otherIdSuffix);
            slaveAddress.put(otherIdSuffix, replicationSlaves.getString(2));
            skipMasterToSlave.put(otherIdSuffix, replicationSlaves.getBoolean(3));
        }
        replicationSlaves.close();
        stmt.close();
    }

    @Override
    public boolean isSkipMasterToSlave(int idSuffix) {
        // Unboxes the stored Boolean, so a suffix absent from replication_slaves throws
        // NullPointerException instead of returning false.
        return skipMasterToSlave.get(idSuffix);
    }

    @Override
    public List<Integer> getIdSuffixes() {
        return idSuffixes;
    }

    @Override
//Map<id_suffix, Slave_IP_Addres>
    public Map<Integer, String> getSlaveAddress() {
        return slaveAddress;
    }
}
