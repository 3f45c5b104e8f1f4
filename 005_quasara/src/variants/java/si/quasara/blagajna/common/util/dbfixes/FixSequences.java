/*
 * Realigns PostgreSQL sequences with data already stored: per-table id sequences, document-number
 * counters and the shared guid sequence. Both entry points open a JDBC connection with autocommit
 * off, call fixSequencesInExistingTransaction, then commit, or roll back on SQLException. After
 * that they show a restart dialog and exit the JVM. fixSequencesInExistingTransaction reads this
 * database's id_suffix from db_info and splits progress 0–20 for id sequences, 20–95 for document
 * numberings and 95–100 for guids. Ids and guids are filtered by value % 1000 == id_suffix, so
 * only rows created with this database's suffix set the new positions.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.NumberGenerator;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.order.data.DocumentNumbering;
import si.quasara.common.DummyProgressCallBack;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.SubProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class FixSequences extends AbstractDbFix{

	public static final Logger LOG = Logger.getLogger(FixSequences.class);
	/**
	 * The invoices table uses its own number regexes and splits its year group into a name part
	 * and a two-digit year.
	 */
	public static final String INVOICES_TABLE_NAME = "invoices";

	/**
	 * Needs exactly a hostname and a database name and exits with -1 otherwise; run ends the
	 * process itself, so this method never returns normally.
	 */
	public static void main(String[] args) throws SQLException {
		if(args.length != 2){
			LOG.error("Usage: fixsequences.sh <hostname> <databasename>");
			System.exit(-1);
		}
		String hostname = args[0];
		String databaseName = args[1];

		FixSequences fixSequences = new FixSequences();
		fixSequences.run(hostname, databaseName, null);
	}

	@Override
	public boolean isProgressTextVisible(){
		return true;
	}

	/**
	 * Credentials come from AdvantikDatabaseUtils; the whole fix runs in one transaction on this
	 * connection.
	 */
	public void run(String hostname, String databaseName, ProgressCallBack progressCallBack) throws SQLException{
		HibernateUtils.loadPostgresDriver();

		Connection conn = DriverManager.getConnection("jdbc:postgresql://" + hostname + "/" + databaseName,
			                                                 AdvantikDatabaseUtils.getUsername(), AdvantikDatabaseUtils.getPassword());
		try{
			conn.setAutoCommit(false);
			conn.commit();

			fixSequencesInExistingTransaction(conn, progressCallBack);
			conn.commit();
		}catch(SQLException e){
			// An SQLException undoes every sequence change made so far before it is rethrown.
			conn.rollback();
			throw e;
		}finally{
			conn.close();
		}

		// The dialog and System.exit are reached only after a successful commit, so callers of
		// either run method never regain control.
		JOptionPane.showMessageDialog(null, I18n.i18n("FixSequences.RestartNeeded.Message", "The application will restart. You must also restart applications on all other computers."),
		                              I18n.i18n("FixSequences.RestartNeeded.Title", "Restart needed"), JOptionPane.INFORMATION_MESSAGE);
		System.exit(0);
	}

	/**
	 * Never commits; the caller owns the transaction. A null callback is replaced by a dummy so
	 * the steps below can report progress unconditionally.
	 */
	public void fixSequencesInExistingTransaction(Connection conn, ProgressCallBack progressCallBack) throws SQLException{
		if(progressCallBack == null){
			progressCallBack = new DummyProgressCallBack();
		}
		progressCallBack.updateProgress(0);
		int idSuffix = getIdSuffix(conn);

		progressCallBack.updateProgress(0);
		updateIdSequences(conn, idSuffix, new SubProgressCallBack(progressCallBack, 0, 20));
		progressCallBack.updateProgress(20);
		updateNumberSequences(conn, new SubProgressCallBack(progressCallBack, 20, 95));
		progressCallBack.updateProgress(95, "Updating GUID sequences");
		updateGuidSequence(conn, idSuffix);
		progressCallBack.updateProgress(100);
	}

	private void updateIdSequences(Connection conn, int idSuffix, ProgressCallBack progressCallBack) throws SQLException{
		// relkind 'S' selects sequences; names are collected first so that the later setval calls
		// run on the same connection only after this result set has been read.
		ResultSet rset = conn.createStatement().executeQuery("select relname from pg_class where relkind='S'");

		//read sequence names before updating because updating would corrupt results
		List<String> sequenceNames = new ArrayList<String>();
		while(rset.next()){
			String seqName = rset.getString("relname");
			// Replication log sequences are left alone, and guid_seq is handled separately by
			// updateGuidSequence.
			if(seqName.equals("local_replication_log_seq") || seqName.equals("master_replication_log_id_seq") || seqName.equals("guid_seq")){
				continue;
			}
			// The table name is derived by stripping "_seq", so any other name can't be mapped to
			// a table.
			if(!seqName.endsWith("_seq")){
				LOG.error("Sequence " + seqName + " does not end in _seq, skipping.");
				continue;
			}
			sequenceNames.add(seqName);
		}
		int i = 0;
		for(String seqName : sequenceNames){
			// With 5 sequences this reports 0, 20, 40, 60 and 80, which the caller's
			// SubProgressCallBack maps into the overall 0–20 range.
			progressCallBack.updateProgress(i++ * 100 / sequenceNames.size(), "Updating ID sequence: " + seqName);
			String tableName = seqName.substring(0, seqName.length() - 4);
			if(!tableExists(conn, tableName)){
				LOG.error("Table " + tableName + " does not exist, skipping.");
				continue;
			}
			// broadcast_events ids carry no suffix, so their sequence is set to the plain maximum
			// id.
			if("broadcast_events".equals(tableName)){
				updateIdSequenceWithoutSuffix(conn, seqName, tableName);
				continue;
			}
			updateIdSequence(conn, idSuffix, seqName, tableName);
		}
	}

	private void updateGuidSequence(Connection conn, int idSuffix) throws SQLException{
		// Finds every ordinary table (relkind 'r') that has a guid column.
		ResultSet rset = conn.createStatement().executeQuery("SELECT relname FROM pg_class, pg_attribute\n" +
				                                                     "WHERE pg_class.oid = pg_attribute.attrelid\n" +
				                                                     "AND attname = 'guid'\n" +
				                                                     "AND relkind = 'r'");
		long maxGuid = 0;
		while(rset.next()){
			// max over no rows is NULL and getLong reads it as 0, so tables without matching guids
			// don't raise the maximum.
			ResultSet rset2 = conn.createStatement().executeQuery("SELECT max(guid) FROM " + rset.getString(1) + " WHERE guid % " +  1000 + "=" + idSuffix);
			rset2.next();
			maxGuid = Math.max(maxGuid, rset2.getLong(1));
			rset2.getStatement().close();
		}
		long maxVal = maxGuid / 1000L;
		// Example: maxGuid 1234567 gives maxVal 1234 and seqVal 12; any maxVal below 100 sets the
		// sequence to 1. With is_called true, the next nextval returns seqVal + 1.
		long seqVal = maxVal < 100 ? 1 : maxVal / 100;
		LOG.info("Updating guid sequence to " + seqVal + " (max guid was " + maxGuid + ", max val was " + maxVal + ")");
		conn.createStatement().execute("SELECT pg_catalog.setval('guid_seq', " + seqVal + ", true)");
	}

	private boolean tableExists(Connection conn, String tableName) throws SQLException{
		// Only tables in the public schema count, and exactly one match is required.
		ResultSet rset = conn.createStatement().executeQuery("select count(*) from pg_tables where tablename = '" + tableName + "' and schemaname = 'public'");
		rset.next();
		return rset.getLong(1) == 1;
	}

	private int getIdSuffix(Connection conn) throws SQLException{
		// Reads the first db_info row; rset.next() isn't checked, so db_info must have a row.
		ResultSet rset = conn.createStatement().executeQuery("SELECT id_suffix FROM db_info");
		rset.next();
		return rset.getInt(1);
	}

	public void updateIdSequence(Connection conn, int idSuffix, String seqName, String tableName) throws SQLException{
		String query = "SELECT max(id) AS val FROM " + tableName + " WHERE id % " + 1000 + "=" + idSuffix;
		ResultSet rset = conn.createStatement().executeQuery(query);
		rset.next();
		long maxId = rset.getLong("val");
		long maxVal = maxId / 1000L;
		// Example: suffix 12 and maxId 45012 give maxVal 45 and seqVal 4; an empty table gives
		// maxId 0 and seqVal 1.
		long seqVal = maxVal < 10 ? 1 : maxVal / 10;
		LOG.info("Updating id sequence " + seqName + " to " + seqVal + " (max id was " + maxId + ", max val was " + maxVal + ")");
		conn.createStatement().execute("SELECT pg_catalog.setval('" + seqName + "', " + seqVal + ", true)");
	}

	public void updateIdSequenceWithoutSuffix(Connection conn, String seqName, String tableName) throws SQLException{
		String query = "SELECT max(id) AS val FROM " + tableName;
		ResultSet rset = conn.createStatement().executeQuery(query);
		rset.next();
		long maxId = rset.getLong("val");
		// An empty table yields 0, which setval rejects for a sequence whose minimum is 1, so 1 is
		// used instead.
		if(maxId == 0){
			maxId = 1;
		}
		LOG.info("Updating id sequence " + seqName + " to " + maxId);
		conn.createStatement().execute("SELECT pg_catalog.setval('" + seqName + "', " + maxId + ", true)");
	}

	public void updateNumberSequences(Connection conn, ProgressCallBack progressCallBack) throws SQLException{
		int i = 0;
		// Handles each DocumentNumbering constant in declaration order.
		for(DocumentNumbering numbering : DocumentNumbering.values()){
			progressCallBack.updateProgress(i++ * 100 / DocumentNumbering.values().length, "Updating document numbering: " + numbering.getSequenceNamePrefix());
			updateNumberSequence(conn, numbering);
		}
	}

	/**
	 * Groups the stored document numbers by year group and optional middle number, then resets
	 * each matching counter to its largest trailing number plus one. Every other counter under the
	 * same prefix is reset to 1.
	 */
	public static void updateNumberSequence(Connection conn, DocumentNumbering numbering) throws SQLException{
		String tableName = numbering.getEntityTableName();
		String columnName = numbering.getNumberColumnName();
		String seqNamePrefix = numbering.getSequenceNamePrefix();
		LOG.info("Updating number sequences " + seqNamePrefix + " (table: " + tableName + ", column: " + columnName + ")");

		// Java's "\\\\" becomes "\\" in the SQL text, which the E'' string literal reads as a
		// single regex backslash.
		ResultSet rset = conn.createStatement().executeQuery(
				"SELECT substring(" + columnName + ", E'" + getYearPrefixRegex(tableName) + "') AS n1, " +
						"substring(" + columnName + ", E'" + getNumberSuffixRegex(tableName) + "') AS n2, " +
						"max(cast(substring(" + columnName + ", E'" + getMaxValueRegex(tableName) + "') AS bigint)) AS n3 " +
						"FROM " + tableName + " " +
						(numbering.getDiscriminatorColumn() == null ? "" : "WHERE " + numbering.getDiscriminatorColumn() + " = '" + numbering.getDiscriminatorValue() + "' ") +
						"GROUP BY n1, n2");
		Set<String> sequencesFixed = new HashSet<String>();
		while(rset.next()){
			String year = rset.getString(1);
			// Numbers that don't match the year regex give a NULL year and are skipped.
			if(year == null) continue;
			String numberSuffix = rset.getString(2);
			long nextValue = rset.getLong(3);
			// Example outside invoices: "XX24-3-17" gives year 24, suffix 3 and maximum 17, so the
			// counter is prefix_3_2024 and is reset to 18. Without a middle number the suffix is
			// '0'. For invoices, "A24-5-9" gives prefix_A_5_2024.
			String seqName = (getSeqNamePrefix(seqNamePrefix, tableName, year) + "_" + (numberSuffix == null ? '0': numberSuffix) + "_20" + getYear(year, tableName));
			LOG.info("Updating document number seq " + seqName + " to " + (nextValue + 1));
			NumberGenerator numberGenerator = NumberGenerator.getInstance(seqName);
			// A reset result of 0 means no counter row was updated, so a row is created by
			// generating a number and the reset is repeated.
			if(numberGenerator.reset(conn, nextValue + 1) == 0){
				LOG.info("Document numbering row missing, creating...");
				numberGenerator.generateNextNumber(conn, true);
				numberGenerator.reset(conn, nextValue + 1);
			}
			sequencesFixed.add(seqName);
		}

		// Counters under this prefix that match no existing document group are reset to 1; the NOT
		// IN clause is added only when some counters were fixed.
		rset = conn.createStatement().executeQuery("SELECT name FROM document_numbering_values WHERE name like '" + seqNamePrefix + "%'" +
				                                           (sequencesFixed.isEmpty() ? "" : " AND name NOT IN ('" + StringUtils.build(sequencesFixed, "','") + "')"));
		while(rset.next()){
			NumberGenerator numberGenerator = NumberGenerator.getInstance(rset.getString(1));
			numberGenerator.reset(conn, 1);
		}

	}

	private static String getYear(String year, String tableName){
		// The invoice year group holds a text part and a two-digit year; the last two characters
		// must be digits or the fix fails.
		if(INVOICES_TABLE_NAME.equals(tableName) && year != null && year.length() > 2){
			String extractedYear = year.substring(year.length() - 2);
			if(!StringUtils.extractDigits(extractedYear).equals(extractedYear)){
				throw new RuntimeException("Can not parse year from results. Something is wrong with (" + tableName + ", " + year + ")");
			}
			return extractedYear;
		}
		return year;
	}

	private static String getSeqNamePrefix(String seqNamePrefix, String tableName, String year){
		if(INVOICES_TABLE_NAME.equals(tableName) && year != null && year.length() > 2){
			return seqNamePrefix + "_" + year.substring(0, year.length() - 2);
		}
		return seqNamePrefix;
	}

	@NotNull
	private static String getMaxValueRegex(String tableName){
		if(INVOICES_TABLE_NAME.equals(tableName)){
			// Group 1 is the last number after the optional "digits-" middle part; invoices allow
			// any word characters before the first dash, while other tables need two digits just
			// before it.
			return "^\\\\w*-(?:\\\\d+-)?(\\\\d+).*$";
		}else{
			return "^[^-]*\\\\d{2}-(?:\\\\d+-)?(\\\\d+).*$";
		}
	}

	@NotNull
	private static String getNumberSuffixRegex(String tableName){
		if(INVOICES_TABLE_NAME.equals(tableName)){
			// The middle number is mandatory here, so numbers without one give NULL and the '0'
			// suffix.
			return "^\\\\w*-(?:(\\\\d+)-)\\\\d+.*$";
		}else{
			return "^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$";
		}
	}

	@NotNull
	private static String getYearPrefixRegex(String tableName){
		if(INVOICES_TABLE_NAME.equals(tableName)){
			return "^(\\\\w*)-(?:\\\\d+-)?\\\\d+.*$";
		}else{
			// Group 1 is the two digits right before the first dash.
			return "^[^-]*(\\\\d{2})-(\\\\d+-)?\\\\d+.*$";
		}
	}

	@Override
	public void run(ProgressCallBack progressCallBack){
		try{
			// Host and database name come from Configuration; SQLException is wrapped so it fits
			// the inherited signature.
			run(Configuration.getProperty("database.hostname"), Configuration.getProperty("database.name"), progressCallBack);
		}catch(SQLException e){
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getDescription(){
		return "Popravi sekvence v bazi tako da ne prihaja do podvajanj id-jev in številk dokumentov";
	}
}
