/*
 * Copies party_summaries rows that exist on one PostgreSQL database but not on another. It goes
 * first from every slave listed in the master's audit.replication_slaves to a master on localhost,
 * then from the master back to each slave. Rows are compared by id and guid only, and each missing
 * row is inserted on the target with audit triggers disabled around the inserts. Every node
 * connection runs with auto-commit off. All commits go through one flag, so the -nocommit switch
 * turns every commit into a no-op.
 */
package si.quasara.blagajna.replication_daemon;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.ConfigurationException;

import si.quasara.blagajna.DatabaseConstants;
import si.quasara.common.util.StringUtils;

public class PartySummariesSync {

    /**
     * The master is always reached on this host and is given id suffix 0.
     */
    private static final String MASTER_HOST = "localhost";
    private String databaseName;
    /**
     * When false, MyReplicationNodeConnection.commit skips the commit, so inserts and trigger
     * toggles are never committed.
     */
    private boolean commit;

    public PartySummariesSync(String databaseName, boolean commit) {
        this.databaseName = databaseName;
        this.commit = commit;
    }

    /**
     * The to-master pass must finish before the to-clients pass, so rows gathered from one slave
     * reach the others in the same run. On any exception the master is rolled back, its triggers
     * are re-enabled, and its connection is closed.
     */
    public void sync() throws ClassNotFoundException, SQLException {
        //master
        MyMasterReplicationNodeConnection masterNode = new MyMasterReplicationNodeConnection(MASTER_HOST, 0);
        // Stays false whenever an exception escapes either pass, and only then does the finally
        // block roll back the master.
        boolean synced = false;
        try {
            masterNode.disableAuditTriggers();
            syncPartySummariesToMaster(masterNode);
            syncPartySummariesToClients(masterNode);
            synced = true;
        } finally {
            try {
                if (!synced) {
                    masterNode.getConnection().rollback();
                }
                masterNode.enableAuditTriggers();
            } finally {
                masterNode.close();
            }
        }
    }

    private void syncPartySummariesToClients(MyMasterReplicationNodeConnection masterNode)
            throws SQLException, ClassNotFoundException {
        System.out.println("Sync to clients ...");
        syncPartySummaries(masterNode, false);
        System.out.println("Sync to clients DONE.");
    }

    private void syncPartySummariesToMaster(MyMasterReplicationNodeConnection masterNode) throws SQLException, ClassNotFoundException {
        System.out.println("Sync to master ...");
        syncPartySummaries(masterNode, true);
        System.out.println("Sync to master DONE.");
    }

    /**
     * Builds a fresh MasterSchemaInfo on each call, so the slave list is re-read once per
     * direction. A separate connection is opened for each slave and closed in the finally block
     * even when copying fails.
     */
    private void syncPartySummaries(MyMasterReplicationNodeConnection masterNode, boolean toMaster) throws SQLException, ClassNotFoundException {
        MasterSchemaInfo masterSchemaInfo = masterNode.getMasterSchemaInfo();
        for (Map.Entry<Integer, String> entry : masterSchemaInfo.getSlaveAddress().entrySet()) {
            //clients
            String clientHost = entry.getValue();
            Integer idSuffix = entry.getKey();
            if (!clientHost.endsWith("127.0.0.1")) {
                MyReplicationNodeConnection slaveNode = new MyReplicationNodeConnection(clientHost, idSuffix);
                try {
                    if (toMaster) {
                        syncPartySummaries(slaveNode, masterNode);
                    } else {
                        syncPartySummaries(masterNode, slaveNode);
                    }
                } finally {
                    slaveNode.close();
                }
            }
        }
    }

    /**
     * Each side's query is given the other node's id suffix, so each side leaves out rows with
     * matching INSERT entries in its replication logs. The rest of the source set minus the target
     * set is inserted and committed on the target in one transaction. On failure the target is
     * rolled back before its triggers are re-enabled.
     */
    private void syncPartySummaries(MyReplicationNodeConnection sourceNode, MyReplicationNodeConnection targetNode)
            throws SQLException {
        targetNode.disableAuditTriggers();
        boolean copied = false;
        try {
            Set<MyPartySummary> summariesOnSource = sourceNode.findAllPartySummaries(targetNode);
            Set<MyPartySummary> summariesOnTarget = targetNode.findAllPartySummaries(sourceNode);
            // removeAll relies on MyPartySummary's equals and hashCode. Example: source {(id 5,
            // guid 900), (6, 901)} and target {(5, 900)} leaves only (6, 901) to insert. A row
            // with equal id and guid but different fields is neither inserted nor updated.
            summariesOnSource.removeAll(summariesOnTarget);    //find missing party summaries on target
            PreparedStatement insertStatement = getInsertStatement(targetNode.getConnection());
            for (MyPartySummary missingSummary : summariesOnSource) {
                System.out.println("INSERTING missingSummary = " + missingSummary.toString());
                missingSummary.setInsertParameters(insertStatement);
                insertStatement.execute();
            }
            // Runs only after every insert has succeeded; under -nocommit it does nothing.
            targetNode.commit();
            copied = true;
        } finally {
            if (!copied) {
                targetNode.getConnection().rollback();
            }
            targetNode.enableAuditTriggers();
        }
    }

    /**
     * The 17 placeholders follow the column order here, and setInsertParameters fills them with
     * indexes 1 to 17 in the same order.
     */
    private PreparedStatement getInsertStatement(Connection connection) throws SQLException {
        return connection.prepareStatement("" +
                "INSERT INTO party_summaries " +
                "(id, party_id, name, vat_number, vat_liable, comment, address_line, additional_address_line, " +
                "city, zip_code, state, country, municipality, guid, version, last_modified_by, last_modified_timestamp) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    }

    /**
     * The database name must be the first pair. Example: {"-d", "advantik_x"} returns
     * "advantik_x", while {"advantik_x"} or {"-x", "db"} throws.
     */
    private static String getDatabaseNameParameter(String[] args) throws ConfigurationException {
        if ((args.length >= 2) && (args[0].equals("-d"))) {
            return args[1];
        } else {
            throw new ConfigurationException("You should provide database name with -d switch (like: " +
                    "-d advantik_xxx) and optional -nocommit switch");
        }
    }

    /**
     * Only an exact three-argument form disables commits. Example: {"-d", "db", "-nocommit"} gives
     * false, while {"-d", "db"} or {"-d", "db", "-nocommit", "x"} gives true.
     */
    private static boolean getCommitParameter(String[] args) throws ConfigurationException {
        // -nocommit follows the "-d <database>" pair
        if ((args.length == 3) && (args[2].equals("-nocommit"))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Every checked failure is only printed, so main returns normally whether or not the sync
     * succeeded.
     */
    public static void main(String[] args) {
        try {
            new PartySummariesSync(getDatabaseNameParameter(args), getCommitParameter(args)).sync();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * One party_summaries row held in memory. Its identity for set operations is the (id, guid)
     * pair alone.
     */
    private class MyPartySummary {
        private long id;
        private long guid;
        private long partyId;
        private String name;
        private String vatNumber;
        private boolean isVatLiable;
        private String comment;
        private String addressLine;
        private String additionalAddressLine;
        private String city;
        private String zipCode;
        private String state;
        private String country;
        private String municipality;
        private int version;
        private String lastModifiedBy;
        /**
         * Holds the row's timestamp as milliseconds. Reading and re-inserting keeps millisecond
         * precision but drops any finer fraction the database stored.
         */
        private Date lastModifiedTimestamp;

        private MyPartySummary(Long id, Long partyId, String name, String vatNumber, boolean vatLiable, String comment, String addressLine, String additionalAddressLine, String city, String zipCode, String state, String country, String municipality, long guid, int version, String lastModifiedBy, Date lastModifiedTimestamp) {
            this.id = id;
            this.guid = guid;
            this.partyId = partyId;
            this.name = name;
            this.vatNumber = vatNumber;
            isVatLiable = vatLiable;
            this.comment = comment;
            this.addressLine = addressLine;
            this.additionalAddressLine = additionalAddressLine;
            this.city = city;
            this.zipCode = zipCode;
            this.state = state;
            this.country = country;
            this.municipality = municipality;
            this.version = version;
            this.lastModifiedBy = lastModifiedBy;
            this.lastModifiedTimestamp = lastModifiedTimestamp;
        }

        public void setInsertParameters(PreparedStatement insertStatement) throws SQLException {
            insertStatement.setLong(1, id);
            insertStatement.setLong(2, partyId);
            insertStatement.setString(3, name);
            insertStatement.setString(4, vatNumber);
            insertStatement.setBoolean(5, isVatLiable);
            insertStatement.setString(6, comment);
            insertStatement.setString(7, addressLine);
            insertStatement.setString(8, additionalAddressLine);
            insertStatement.setString(9, city);
            insertStatement.setString(10, zipCode);
            insertStatement.setString(11, state);
            insertStatement.setString(12, country);
            insertStatement.setString(13, municipality);
            insertStatement.setLong(14, guid);
            insertStatement.setInt(15, version);
            insertStatement.setString(16, lastModifiedBy);
            // A null timestamp is bound as SQL NULL rather than converted.
            insertStatement.setTimestamp(17, lastModifiedTimestamp == null ? null : new Timestamp(lastModifiedTimestamp.getTime()));
        }

        @Override
        public String toString() {
            // Leaves out version, lastModifiedBy and lastModifiedTimestamp, so the printed line
            // shows only identity and address data.
            return StringUtils.build(", ", new Object[]{id, guid, partyId, name, vatNumber, isVatLiable,
                    addressLine, additionalAddressLine, city, zipCode, state, country, municipality, comment});
        }

        @Override
        public int hashCode() {
            // Folds each 64-bit value into 32 bits by XOR-ing its high and low halves, then
            // combines the two. It uses the same fields as equals, as HashSet requires.
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + (int) (guid ^ (guid >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MyPartySummary)) return false;

            MyPartySummary that = (MyPartySummary) o;

            if (guid != that.guid) return false;
            if (id != that.id) return false;

            return true;
        }
    }

    /**
     * Adds reading of the slave configuration from the master database over the same connection.
     */
    private class MyMasterReplicationNodeConnection extends MyReplicationNodeConnection {
        public MyMasterReplicationNodeConnection(String host, Integer idSuffix) throws ClassNotFoundException, SQLException {
            super(host, idSuffix);
        }

        public MasterSchemaInfo getMasterSchemaInfo() throws SQLException {
            System.out.println("Reading master database schema info ...");
            MasterSchemaInfo schemaInfo = new MasterSchemaInfo();
            // Each call issues the replication_slaves query again instead of caching the result.
            schemaInfo.initialize(getConnection());
            return schemaInfo;
        }
    }

    /**
     * Wraps one JDBC connection to a node's database. The enclosing sync's databaseName and commit
     * flag apply to every node.
     */
    private class MyReplicationNodeConnection {
        private String host;
        private Integer idSuffix;
        private Connection connection;

        public MyReplicationNodeConnection(String host, Integer idSuffix) throws ClassNotFoundException, SQLException {
            this.host = host.replaceAll("/", "");
            this.idSuffix = idSuffix;
            this.connection = getConnection(this.host);
        }

        private Connection getConnection(String host) throws ClassNotFoundException, SQLException {
            System.out.println("Obtaining database connection for " + databaseName + "@" + host + " ...");
            String url = "jdbc:postgresql://" + host + "/" + databaseName;
            Class.forName("org.postgresql.Driver");
            Connection connection = DriverManager.getConnection(url, DatabaseConstants.getUsername(), DatabaseConstants.getPassword());
            // With auto-commit off, everything done on this connection stays in one open
            // transaction until commit() or rollback is called.
            connection.setAutoCommit(false);
            return connection;
        }

        public String getHost() {
            return host;
        }

        public Integer getIdSuffix() {
            return idSuffix;
        }

        Connection getConnection() {
            return connection;
        }

        public void close() throws SQLException {
            connection.close();
        }

        /**
         * Every commit in this class passes through here, which is what makes -nocommit apply to
         * inserts and trigger changes alike.
         */
        public void commit() throws SQLException {
            if (commit) {
                System.out.println("TRANSACTION COMMIT");
                connection.commit();
            }
        }

        /**
         * Returns all rows except those whose id appears in audit.party_summaries as an INSERT
         * with status 0 in the local or master replication log and a master log destination equal
         * to the opposite node's suffix. Duplicate (id, guid) rows collapse to one set entry.
         */
        public Set<MyPartySummary> findAllPartySummaries(MyReplicationNodeConnection oppositeNode) throws SQLException {
            Set<MyPartySummary> summaries = new HashSet<MyPartySummary>();
            String selectQuery = "SELECT id, party_id, name, vat_number, vat_liable, comment, address_line, additional_address_line, " +
                    "city, zip_code, state, country, municipality, guid, version, last_modified_by, last_modified_timestamp " +
                    "FROM party_summaries " +
                    "WHERE id NOT IN (SELECT ps2.id " +
                    "   FROM audit.party_summaries ps2 " +
                    "   LEFT JOIN audit.master_replication_log mrl ON mrl.audit_id = ps2.audit_id " +
                    "   LEFT JOIN audit.local_replication_log lrl ON lrl.audit_id = ps2.audit_id " +
                    "   WHERE (lrl.status = 0 OR mrl.status = 0) AND mrl.destination_id_suffix = ? AND ps2.audit_action = 'INSERT')";
            PreparedStatement statement = connection.prepareStatement(selectQuery);
            try {
                statement.setInt(1, oppositeNode.getIdSuffix());

                ResultSet res = statement.executeQuery();
                while (res.next()) {
                    // Column indexes follow the SELECT list and the constructor's parameter order.
                    // A null timestamp is kept as null instead of being converted.
                    MyPartySummary summary = new MyPartySummary(res.getLong(1), res.getLong(2), res.getString(3), res.getString(4), res.getBoolean(5), res.getString(6), res.getString(7), res.getString(8), res.getString(9), res.getString(10), res.getString(11), res.getString(12), res.getString(13), res.getLong(14), res.getInt(15), res.getString(16), res.getTimestamp(17) == null ? null : new Date(res.getTimestamp(17).getTime()));
                    summaries.add(summary);
                }
            } finally {
                // Closing the statement also closes its ResultSet under JDBC rules, so the result
                // needs no separate close.
                statement.close();
            }
            return summaries;
        }

        /**
         * Commits right after toggling, so with commits on the change takes effect on its own
         * before or after the inserts.
         */
        public void enableAuditTriggers() throws SQLException {
            System.out.println("Enabling audit triggers for " + databaseName + "@" + host + " ...");
            ReplicationUtils.enableAuditTriggers(this.connection);
            commit();
        }

        public void disableAuditTriggers() throws SQLException {
            System.out.println("Disabling audit triggers for " + databaseName + "@" + host + " ...");
            ReplicationUtils.disableAuditTriggers(this.connection);
            commit();
        }
    }

}
