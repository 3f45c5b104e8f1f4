/*
 * Reads guest presences from DBF-backed entities and offers those not yet exported, recording
 * exported idents in a local H2 database. The constructor loads all parties, filters the
 * presences, builds summaries, and then loads Settings over the same connection.
 * markGuestsRegistered records the kept idents in H2 and then gives report numbers to unnumbered
 * records in Anw.dbf. connectToDatabase opens every H2 connection, creates missing tables and
 * turns autocommit off, so each write needs an explicit commit. Settings holds an error counter
 * plus name, address and city, stored in the settings table.
 */
package si.quasara.blagajna.egost.data;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.knaw.dans.common.dbflib.CorruptedTableException;
import nl.knaw.dans.common.dbflib.DbfLibException;
import nl.knaw.dans.common.dbflib.Field;
import nl.knaw.dans.common.dbflib.IfNonExistent;
import nl.knaw.dans.common.dbflib.NumberValue;
import nl.knaw.dans.common.dbflib.Record;
import nl.knaw.dans.common.dbflib.Table;
import nl.knaw.dans.common.dbflib.Value;
import nl.knaw.dans.common.dbflib.ValueTooLargeException;

import si.quasara.blagajna.common.util.gastrodat.GastrodatDbfEntity;
import si.quasara.blagajna.common.util.gastrodat.GastrodatGuestPresence;
import si.quasara.blagajna.common.util.gastrodat.GastrodatParty;
import si.quasara.blagajna.egost.EGostStandaloneErrorChecker;
import si.quasara.blagajna.inventory.gui.guestarrivals.GuestPresenceSummary;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;

public class EGostGastrodatDataSource implements EGostDataSource {

    /**
     * Path part of the H2 URL built in connectToDatabase.
     */
    private final String DB_PATH = "egost/gastrodat";
    /**
     * Filled in the constructor, then replaced by a read-only view of itself.
     */
    private List<GuestPresenceSummary> summaries = new ArrayList<GuestPresenceSummary>();
    /**
     * Can hold more entries than summaries, because presences whose person has no nationality are
     * kept here but get no summary. Example: three eligible presences, one without a nationality,
     * give three idents to insert and two summaries.
     */
    private List<GastrodatGuestPresence> gastrodatPresences = new ArrayList<GastrodatGuestPresence>();
    private Settings settings;

    public EGostGastrodatDataSource() {
        // Parties are keyed by id; a presence whose party id is not in this map is skipped.
        Map<Long, GastrodatParty> parties = GastrodatParty.findAll();

        Connection connection = connectToDatabase();
        try {
            // Idents already in guest_presences are excluded, so a presence is offered only until
            // markGuestsRegistered records it.
            Set<String> existingIdents = findAllExistingIdents(connection);
            for (GastrodatGuestPresence guestPresence : GastrodatGuestPresence.findAll()) {
                if (!guestPresence.isDeleted() && !existingIdents.contains(guestPresence.getIdent()) && parties.containsKey(guestPresence.getPartyId())) {
                    // The person may be null; the presence is still kept for marking.
                    GastrodatParty.GastrodatPartyPerson guest = parties.get(guestPresence.getPartyId()).getPresentPerson(guestPresence);
                    gastrodatPresences.add(guestPresence);
                    if (guest != null && guest.getNationality() != null && !guest.getNationality().isEmpty()) {
                            // No id, guest name, service point or address is available here, so
                            // those arguments are null.
                            summaries.add(new GuestPresenceSummary(
                                new DateTimeInterval(guestPresence.getDateFrom(), guestPresence.getDateTo()),
                                null,
                                guest.getLastName(),
                                guest.getName(),
                                guest.getBirthDate(),
                                guest.getBirthPlace(),
                                guest.getNationality(),
                                null,
                                null
                            ));
                    }
                }
            }
            summaries = Collections.unmodifiableList(summaries);

            // The Settings constructor throws SQLException when its error checker reports an
            // error, which makes this constructor fail with a RuntimeException.
            settings = new Settings(connection);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs on every path, including a failure while loading Settings.
            closeDatabaseConnection(connection);
        }
    }

    private void closeDatabaseConnection(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<GuestPresenceSummary> getSummaries() {
        return summaries;
    }

    @Override
    public void markGuestsRegistered() {
        Connection connection = connectToDatabase();

        try {
            // One row per kept presence; export_timestamp is left null.
            PreparedStatement insertPresenceStatement = connection.prepareStatement("INSERT INTO guest_presences (ident) VALUES (?);");
            for (GastrodatGuestPresence presence : gastrodatPresences) {
                insertPresenceStatement.setString(1, presence.getIdent());
                insertPresenceStatement.execute();
            }
            // The idents are committed before the DBF file is touched, so they stay recorded even
            // if the DBF update fails afterwards.
            connection.commit();

            markGuestRegisteredInGastrodatDatabase();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeDatabaseConnection(connection);
        }
    }

    /**
     * Works on the whole Anw.dbf and not only on the kept presences. Each non-deleted record with
     * a null POL_REP_NR gets the next number after the current maximum, in record order. Example:
     * with a maximum of 41 and two unnumbered records, they get 42 and 43.
     */
    public void markGuestRegisteredInGastrodatDatabase() {
        Table anwTable = new Table(new File(GastrodatDbfEntity.getGastrodatFolder(), "Anw.dbf"));
        try {
            anwTable.open(IfNonExistent.ERROR);
            try {
                // Computed once before the loop; it is 0 when no record is numbered, so the first
                // number given is 1.
                int guestPresenceMaxId = getMaxGuestPresencesIdFromGastrodat(anwTable);
                for (int i=0; i<anwTable.getRecordCount(); i++) {
                    Record anwRecord = anwTable.getRecordAt(i);
                    // records without a report number get the next free one
                    if (!anwRecord.isMarkedDeleted() && anwRecord.getNumberValue("POL_REP_NR") == null) {
                        Map<String, Value> valueMap = new HashMap<String, Value>();
                        // The replacement record is rebuilt from every field of the table.
                        List<Field> fields = anwTable.getFields();
                        for (Field field : fields) {
                            // Only this one field name matches, so the counter rises once per
                            // updated record.
                            if (field.getName().equals("POL_REP_NR")) {
                                guestPresenceMaxId++;
                                valueMap.put(field.getName(), new NumberValue(guestPresenceMaxId));
                            } else {
                                // Each other field gets an anonymous Value built from this
                                // record's raw bytes for that field; its two overridden hooks
                                // return null and an empty array.
                                valueMap.put(field.getName(), new Value(field, anwRecord.getRawValue(field)) {
                                    @Override
                                    protected Object doGetTypedValue(byte[] rawValue) {
                                        return null;
                                    }

                                    @Override
                                    protected byte[] doGetRawValue(Field aField) throws ValueTooLargeException {
                                        return new byte[0];
                                    }
                                });
                            }
                        }
                        Record newRecord = new Record(valueMap);
                        // Replaces the record in place at the same index.
                        anwTable.updateRecordAt(i, newRecord);
                    }
                }
            } catch (DbfLibException e) {
                throw new RuntimeException(e);
            } finally {
                // The table is closed even when reading or updating fails.
                anwTable.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (CorruptedTableException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deleted records and records with a null POL_REP_NR are ignored.
     */
    private static int getMaxGuestPresencesIdFromGastrodat(Table anwTable) {
        int maxId = 0;
        for (int i=0; i<anwTable.getRecordCount(); i++) {
            try {
                Record anwRecord = anwTable.getRecordAt(i);
                if (!anwRecord.isMarkedDeleted() && anwRecord.getNumberValue("POL_REP_NR") != null) {
                    // intValue drops any fractional part of the stored number.
                    Integer id = anwRecord.getNumberValue("POL_REP_NR").intValue();
                    if (id > maxId) {
                        maxId = id;
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (CorruptedTableException e) {
                throw new RuntimeException(e);
            }
        }
        return maxId;
    }

    private Connection connectToDatabase() {
        try {
            Connection connection = DriverManager.getConnection("jdbc:h2:" + DB_PATH);
            // Autocommit is off, so inserts and updates persist only after an explicit commit.
            connection.setAutoCommit(false);
            // Runs on every new connection, so queries never meet a missing table.
            createTablesIfNecessary(connection);
            return connection;
        } catch (SQLException e) {
            // Connection failures are raised as a UserException with a readable message.
            throw new UserException(e, "Can not connect to eGost Gastrodat database");
        }
    }

    private boolean columnExists(Connection connection, String table, String column) throws SQLException {
        PreparedStatement statement = connection.prepareStatement("SELECT count(*) FROM information_schema.columns where table_name = ? and column_name = ?");
        statement.setString(1, table);
        statement.setString(2, column);
        ResultSet rs = statement.executeQuery();
        // A count query always returns exactly one row.
        rs.next();
        return rs.getLong(1) != 0L;
    }

    private void createTablesIfNecessary(Connection connection) throws SQLException {
        connection.createStatement().execute("CREATE TABLE IF NOT EXISTS guest_presences (ident VARCHAR, export_timestamp TIMESTAMP);");
        // The settings table has no key; the code reads only its first row.
        connection.createStatement().execute("CREATE TABLE IF NOT EXISTS settings (error_counter INT, name VARCHAR, address VARCHAR, city VARCHAR);");
        connection.commit();
    }

    private Set<String> findAllExistingIdents(Connection connection) throws SQLException {
        Set<String> idents = new HashSet<String>();
        PreparedStatement statement = connection.prepareStatement("SELECT ident FROM guest_presences");
        ResultSet rs = statement.executeQuery();
        while (rs.next()) {
            idents.add(rs.getString(1));
        }
        return idents;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Inner class, so updateAndSave can open connections through the outer connectToDatabase.
     */
    public class Settings {
        private int errorCounter = 0;
        private String name;
        private String address;
        private String city;
        /**
         * Tells whether a settings row exists, which decides between INSERT and UPDATE on save.
         */
        private boolean persistent;

        private EGostStandaloneErrorChecker errorChecker;

        Settings(Connection connection) throws SQLException {
            PreparedStatement statement = connection.prepareStatement("SELECT error_counter, name, address, city FROM settings");
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                errorCounter = rs.getInt(1);
                name = rs.getString(2);
                address = rs.getString(3);
                city = rs.getString(4);
                persistent = true;
            } else {
                persistent = false;
            }

            // Created after the fields are loaded, so the checker sees the stored counter.
            errorChecker = new EGostStandaloneErrorChecker(this);
            if (errorChecker.isError()) {
                // Throwing here aborts construction of both Settings and the enclosing data
                // source.
                throw new SQLException("ErrorCounter");
            }
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        /**
         * Changes only the in-memory value; updateAndSave is what stores it.
         */
        public void increaseErrorCounter() {
            errorCounter++;
        }

        public int getErrorCounter() {
            return errorCounter;
        }

        /**
         * The current errorCounter is saved along with the three given values.
         */
        public void updateAndSave(String name, String address, String city) {
            this.name = name;
            this.address = address;
            this.city = city;
            Connection connection = connectToDatabase();
            try {
                PreparedStatement statement;
                if (!persistent) {
                    statement = connection.prepareStatement("INSERT INTO settings (error_counter, name, address, city) VALUES (?, ?, ?, ?);");
                } else {
                    // Has no WHERE clause, so every row in settings gets these values.
                    statement = connection.prepareStatement("UPDATE settings SET error_counter = ?, name = ?, address = ?, city = ?;");
                }
                statement.setInt(1, errorCounter);
                statement.setString(2, name);
                statement.setString(3, address);
                statement.setString(4, city);
                statement.execute();
                connection.commit();
                // Later saves use UPDATE instead of inserting another row.
                persistent = true;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            } finally {
                closeDatabaseConnection(connection);
            }
        }

        /**
         * In memory only, until the next updateAndSave.
         */
        public void resetErrorCounter() {
            errorCounter = 0;
        }
    }
}
