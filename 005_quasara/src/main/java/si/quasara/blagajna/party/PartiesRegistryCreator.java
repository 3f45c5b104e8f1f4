/*
 * Builds a fresh database of business parties and their bank accounts from four source files, then
 * optionally zips it and uploads it. createAndUploadIfNeeded drives everything over one
 * connection: it creates the schema, inserts parties, attaches bank accounts to those parties,
 * commits, and closes. Parties must be loaded before bank accounts, because each account is linked
 * by looking up a party id through its VAT number. After the connection is closed, the lowercased
 * catalog name picks the database files to zip and post.
 */
package si.quasara.blagajna.party;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import si.quasara.blagajna.common.UploadCarrierClient;
import si.quasara.blagajna.party.registry.DursDejParser;
import si.quasara.blagajna.party.registry.DursFoParser;
import si.quasara.blagajna.party.registry.DursPoParser;
import si.quasara.blagajna.party.registry.PartiesRegisterUtils;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.blagajna.party.registry.RtrData;
import si.quasara.blagajna.party.registry.RtrParser;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TitlelizedString;

public class PartiesRegistryCreator {

    /**
     * Input files for the three party parsers and the bank account parser; they are only read when
     * the matching parse step runs.
     */
    private File dursPoFile;
    private File dursFoFile;
    private File dursDejFile;
    private File rtrFile;
    private File outputPath;
    private boolean uploadToServer;

    /**
     * Stores the inputs without checking them; missing files only surface as errors when the
     * parsers run.
     */
    public PartiesRegistryCreator(File dursPoFile, File dursFoFile, File dursDejFile, File rtrFile, File outputPath,
                                  boolean uploadToServer) {
        this.dursPoFile = dursPoFile;
        this.dursFoFile = dursFoFile;
        this.dursDejFile = dursDejFile;
        this.rtrFile = rtrFile;
        this.outputPath = outputPath;
        this.uploadToServer = uploadToServer;
    }

    /**
     * The step order is required: tables before inserts, and parties before bank accounts. Any SQL
     * or IO failure is rethrown as a RuntimeException, and the upload is skipped. The connection
     * is always closed. If close also fails, that exception replaces the original one.
     */
    public void createAndUploadIfNeeded() {
        String databaseName;
        Connection conn = PartiesRegisterUtils.connectToDatabase(outputPath.getAbsolutePath());
        try {
            createSchema(conn);
            parseAndInsertParties(conn);
            parseAndInsertBankAccounts(conn);
            conn.commit();
            // Get catalog name after insert all data - later the connection will be closed
            databaseName = conn.getCatalog().toLowerCase();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                conn.close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        if (this.uploadToServer) {
            this.upload(databaseName);
        }
    }

    /**
     * File names come from the catalog name. For example, catalog "PARTIES" gives parties.data.db
     * and parties.index.db in the output path, both zipped into parties.data.db.zip.
     */
    private void upload(String databaseName) {
        File dbFile = new File(this.outputPath.getAbsolutePath(), databaseName + ".data.db");
        File zipedDbFile = new File(dbFile.getAbsolutePath() + ".zip");
        Set<File> files = new HashSet<>();
        files.add(dbFile);
        files.add(new File(this.outputPath.getAbsolutePath(), databaseName + ".index.db"));
        try {
            FileUtils.zip(files, zipedDbFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        UploadCarrierClient uploadClient = new UploadCarrierClient();
        // The same zip is posted twice, once through each of the two upload client methods.
        uploadClient.postPartyRegistry(zipedDbFile);
        uploadClient.postPartyRegistryToDevServer(zipedDbFile);
    }

    /**
     * Records from the first two parsers are inserted without any duplicate check. Records from
     * the last parser go through the check-and-update path, so a party already present by VAT
     * number is only flagged as VAT liable.
     */
    private void parseAndInsertParties(Connection connection) throws SQLException, IOException {
        DursPoParser poParser = new DursPoParser(this.dursPoFile);
        insertParties(connection, poParser.parse(), false);
        DursDejParser dejParser = new DursDejParser(this.dursDejFile);
        insertParties(connection, dejParser.parse(), false);
        // Parties already inserted with the same VAT number are only marked as VAT liable
        DursFoParser foParser = new DursFoParser(this.dursFoFile);
        insertParties(connection, foParser.parse(), true);
    }

    /**
     * Runs each record through either an update or an insert. When checkAndUpdate is set, a record
     * is inserted only if no row has its digits-only VAT number. The update and the existence
     * check both use the digits-only form, while the insert stores the VAT number as the record
     * gives it.
     */
    private void insertParties(Connection connection, Set<PartyRegisterData> dataSet, boolean checkAndUpdate) throws SQLException {

        PreparedStatement selectStatement =
                connection.prepareStatement("SELECT count(*) FROM parties WHERE vatnumber = ?");
        PreparedStatement updateStatement =
                connection.prepareStatement("UPDATE parties SET isvatliable = TRUE WHERE vatnumber = ?");
        PreparedStatement insertStatement = connection.prepareStatement(
                "INSERT INTO parties (isvatliable, vatnumber, emso, name, fullname, addressline, zipcode, city)" +
                        " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

        for (PartyRegisterData data : dataSet) {

            if (checkAndUpdate) {
                selectStatement.setString(1, StringUtils.extractDigits(data.getVatNumber()));
                ResultSet rs = selectStatement.executeQuery();
                // count(*) always returns exactly one row, so reading it without checking next()
                // is enough.
                rs.next();
                boolean alreadyExists = rs.getLong(1) > 0;
                rs.close();

                if (alreadyExists) {
                    // Only mark the existing party as VAT liable
                    System.out.println("Updating VAT liable on party - " + data.getName());
                    updateStatement.setString(1, StringUtils.extractDigits(data.getVatNumber()));
                    updateStatement.execute();
                    continue;
                }
            }

            System.out.println("Inserting party - " + data.getName());
            insertStatement.setBoolean(1, data.isVatLiable());
            insertStatement.setString(2, data.getVatNumber());
            insertStatement.setString(3, data.getEmso());
            insertStatement.setString(4, data.getName());
            insertStatement.setString(5, data.getFullName());
            insertStatement.setString(6, data.getAddressLine());
            insertStatement.setString(7, data.getZipCode());
            insertStatement.setString(8, data.getCity());
            insertStatement.execute();

        }
    }

    /**
     * For each bank record that has a VAT number, finds the party id and, if one is found, inserts
     * the account when the record is valid. Separately, it replaces the party name with the
     * title-cased short name. The name update happens even when the account itself is invalid.
     */
    private void parseAndInsertBankAccounts(Connection connection) throws SQLException, IOException {
        PreparedStatement bankAccPreparedStatement = connection.prepareStatement(
                "INSERT INTO bankaccounts (party_id, bankname, swift, accountnumber, iban)" +
                        " VALUES (?, ?, ?, ?, ?)");
        PreparedStatement partyNameUpdatePreparedStatement =
                connection.prepareStatement("UPDATE parties SET name = ? WHERE id = ?");
        PreparedStatement partyIdSelectStatement =
                connection.prepareStatement("SELECT id FROM parties WHERE vatnumber = ?");
        RtrParser parser = new RtrParser(this.rtrFile);
        for (RtrData data : parser.parse()) {
            String vatNumber = data.getVatNumber();
            if (vatNumber == null) {
                continue;
            }
            partyIdSelectStatement.setString(1, vatNumber);
            ResultSet rs = partyIdSelectStatement.executeQuery();
            Long partyId = null;
            // If several parties share the VAT number, the last id returned wins.
            while (rs.next()) {
                partyId = rs.getLong(1);
            }
            if (partyId != null) {
                if (data.isValid()) {
                    System.out.println("Inserting bank account for partyId = " + partyId);
                    bankAccPreparedStatement.setLong(1, partyId);
                    bankAccPreparedStatement.setString(2, data.getBankName());
                    bankAccPreparedStatement.setString(3, data.getSwift());
                    bankAccPreparedStatement.setString(4, data.getBankAccountNumber());
                    bankAccPreparedStatement.setString(5, data.getIbanCountry());
                    bankAccPreparedStatement.execute();
                }
                String shortPartyName = data.getShortName();
                // The 100-character limit matches the name VARCHAR(100) column, so longer short
                // names leave the existing name in place.
                if (shortPartyName != null && !shortPartyName.isEmpty() && shortPartyName.length() <= 100) {
                    String titlelizedPartyName = new TitlelizedString(shortPartyName).getString();
                    System.out.println("Updating short party name = " + titlelizedPartyName);
                    partyNameUpdatePreparedStatement.setString(1, titlelizedPartyName);
                    partyNameUpdatePreparedStatement.setLong(2, partyId);
                    partyNameUpdatePreparedStatement.execute();
                }

            }
        }
    }

    /**
     * Uses plain CREATE statements, so it fails with an SQLException if the tables already exist;
     * the target database must be empty. Column widths here bound what the inserts can store.
     */
    private void createSchema(Connection connection) throws SQLException {
        connection.createStatement().execute("CREATE TABLE parties (id SERIAL PRIMARY KEY, isvatliable BOOLEAN," +
                " vatnumber VARCHAR(11),emso VARCHAR(10),name VARCHAR(100), fullname VARCHAR(100)," +
                " addressline VARCHAR(112), zipcode VARCHAR(20), city VARCHAR(50))");
        connection.createStatement().execute("CREATE INDEX parties_vatnumbers_index ON parties(vatnumber)");
        connection.createStatement().execute(
                "CREATE TABLE bankaccounts (id SERIAL PRIMARY KEY, party_id BIGINT, bankname VARCHAR(50)," +
                        " swift VARCHAR(11), accountnumber VARCHAR(16), iban VARCHAR(4))");
        // The foreign key requires every inserted bank account to reference an existing party,
        // which the id lookup before each insert guarantees.
        connection.createStatement().execute("ALTER TABLE bankaccounts ADD CONSTRAINT bankaccounts_party_id" +
                " FOREIGN KEY (party_id) REFERENCES parties (id)");
    }
}
