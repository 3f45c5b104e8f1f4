/*
 * Builds and removes a PostgreSQL audit-and-replication layer, and also runs as a command-line
 * maintenance tool for it. Replication connections are prepared with autocommit off, a session
 * flag that marks the replication thread, and deferred constraints. Flags in the db_info row tell
 * whether the database is a master or a slave. createAuditSpace makes an audit schema holding one
 * mirror table per public table, the replication logs and PL/pgSQL helpers, then puts a row
 * trigger on each table that copies every change into its mirror and queues it in
 * audit.local_replication_log; dropAuditSpace removes triggers and functions before tables. The
 * flush methods purge log and mirror rows older than a number of days once nothing in their
 * transaction is still pending, and main applies the chosen steps in a fixed order on one
 * connection.
 */
package si.quasara.blagajna.replication_daemon;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.DatabaseConstants;
import si.quasara.common.SessionRunnable;

public class ReplicationUtils {
	/**
	 * Shared by every printWithDate call; SimpleDateFormat keeps mutable state, so calls from
	 * several threads must not overlap.
	 */
	private static final SimpleDateFormat DATE_FORMAT =
			new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	/**
	 * The isolation level comes from TransactionIsolationLevelProvider for this connection and is
	 * applied after autocommit is switched off, so the next transaction opened on this connection
	 * uses it.
	 */
	public static void prepareReplicationConnection(Connection conn) throws SQLException {
		int transactionIsolation = TransactionIsolationLevelProvider.getInstance(conn).getLevel();
		conn.setAutoCommit(false);
		conn.setTransactionIsolation(transactionIsolation);
		// Sets the custom setting quasara.replication_thread to 't'; the third argument 'f' makes
		// it last for the whole session rather than only the current transaction, so it survives
		// later commits.
		conn.createStatement().
				execute("SELECT set_config('quasara.replication_thread', 't', 'f')");
		// SET CONSTRAINTS applies only to the transaction now open, so deferrable constraints are
		// checked at that transaction's commit and the effect ends with the first commit or
		// rollback.
		conn.createStatement().execute("SET CONSTRAINTS ALL DEFERRED");
	}

	public static Connection getReplicationConnection(String dsn) throws ClassNotFoundException, SQLException {
		Class.forName("org.postgresql.Driver");
		Connection conn = DriverManager.getConnection(dsn,
		    DatabaseConstants.getUsername(),
			DatabaseConstants.getPassword());
		prepareReplicationConnection(conn);
		return conn;
	}

	/**
	 * Applies the same preparation to a connection the caller already holds and returns that same
	 * object.
	 */
	public static Connection getReplicationConnection(Connection conn) throws SQLException {
		prepareReplicationConnection(conn);
		return conn;
	}

	/**
	 * Reads one boolean column from the db_info row with id 1; fieldName is pasted into the SQL,
	 * so it must be a column name. A missing row raises RuntimeException, and closing the
	 * statement in finally also closes its result set.
	 */
	private static boolean getReplicationValue(Connection conn, String fieldName) throws SQLException {
		Statement stat = conn.createStatement();
		try {
			ResultSet rset = stat.executeQuery("SELECT " + fieldName +
					" FROM db_info WHERE id=1");
			if(!rset.next()) throw new RuntimeException("Can't get value for " + fieldName + "!");
			return rset.getBoolean(1);
		} finally {
			stat.close();
		}
	}

	public static boolean isReplicationMaster(Connection conn) throws SQLException {
		return getReplicationValue(conn, "replication_master");
	}
	public static boolean isReplicationSlave(Connection conn) throws SQLException {
		return getReplicationValue(conn, "replication_slave");
	}
	/**
	 * pg_tables is searched by name in every schema, so a local_replication_log in either public
	 * or audit makes this return true.
	 */
	public static boolean hasReplicationTables(Connection conn) throws SQLException{
	    Statement st = conn.createStatement();
        boolean hasTables = false;
        if(st.executeQuery("SELECT 1 FROM pg_tables WHERE tablename = 'local_replication_log'").next())
            hasTables = true;
        st.close();
	    return hasTables;
	}
	/**
	 * Writes pg_trigger directly, so the connection's role needs the right to update the system
	 * catalog; in LIKE the unescaped _ matches any one character.
	 */
	public static void enableAuditTriggers(Connection conn) throws SQLException {
		conn.createStatement().execute("UPDATE pg_trigger SET tgenabled = 't' " +
			"WHERE tgname LIKE 'audit_%'");
	}
	public static void disableAuditTriggers(Connection conn) throws SQLException {
		conn.createStatement().execute("UPDATE pg_trigger SET tgenabled = 'f' " +
			"WHERE tgname LIKE 'audit_%'");
	}

	/**
	 * The audit flag change and the runnable's work share one Hibernate transaction, so
	 * audit.audit_enabled() sees audit = false while the runnable's statements fire their
	 * triggers. A null flag, from an empty db_info, leaves the flag untouched. If run throws,
	 * neither the restore nor the commit happens and the transaction is left open.
	 */
	public static void runWithAuditDisabled(Session session, SessionRunnable sessionRunnable) {
		Transaction tx = session.beginTransaction();
		Boolean auditEnabled = (Boolean)session.createSQLQuery("SELECT audit FROM db_info").uniqueResult();

		if(auditEnabled!=null && auditEnabled.equals(true)) { // set audit status to disabled if currently enabled
			session.createSQLQuery("UPDATE db_info SET audit = false").executeUpdate();
		}

		sessionRunnable.run(session);

		if(auditEnabled!=null && auditEnabled.equals(true)) { // change audit status back to enabled
			session.createSQLQuery("UPDATE db_info SET audit = true").executeUpdate();
		}

		tx.commit();
	}

	/**
	 * The query selects the constant 1, so any returned row makes the result true; no row means
	 * the table is absent from the audit schema.
	 */
	private static boolean auditTableExists(Connection conn, String tableName) throws SQLException {
		ResultSet res = conn.createStatement().executeQuery(
			"SELECT 1 FROM information_schema.tables "
			+ "WHERE table_schema = 'audit' "
			+ "AND table_name = '" + tableName + "'");
		boolean ret = false;
		if(res.next() == true) {
			if(res.getInt(1) == 1) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Old public-schema replication objects go first. Every audit table except replication_slaves
	 * is dropped, so registered slaves survive a drop-and-create cycle while
	 * replication_exceptions is rebuilt with its defaults. Sequences are then dropped so that
	 * createAuditTables can create audit.audit_seq again.
	 */
	private static void dropAuditTables(Connection conn) throws SQLException {
		dropOldReplicationTables(conn);

		ResultSet res = conn.createStatement().executeQuery(
			"SELECT table_name FROM information_schema.tables "
			+ "WHERE table_schema = 'audit'");
		while(res.next()) {
			String tableName = res.getString(1);
			// replication_slaves is kept because createAuditTables only creates it when absent and
			// reads its rows to build per-slave indexes.
			if("replication_slaves".equals(tableName)) continue;
			conn.createStatement().
				execute("DROP TABLE audit." + tableName);
		}
		res.close();

		// relkind 'S' selects sequences in the audit schema, such as audit.audit_seq.
		res = conn.createStatement().executeQuery(
			"SELECT relname FROM pg_class pgc JOIN pg_namespace pgn ON pgn.oid = pgc.relnamespace "
				+ "WHERE relkind = 'S' "
				+ "AND nspname = 'audit'");
		while(res.next()) {
			String sequenceName = res.getString(1);
			conn.createStatement().executeUpdate(
			"DROP SEQUENCE IF EXISTS audit." + sequenceName);
		}
		res.close();
	}

	/**
	 * Counts namespaces named audit; PostgreSQL namespace names are unique, so the count is 0 or
	 * 1.
	 */
	private static boolean auditSchemaExists(Connection conn) throws SQLException {
		ResultSet res = conn.createStatement().executeQuery(
			"select count(*) from pg_namespace "
			+ "where nspname = 'audit'");
		boolean ret = false;
		if(res.next() == true) {
			if(res.getInt(1) == 1) {
				ret = true;
			}
		}
		res.close();
		return ret;
	}

	/**
	 * Triggers and their functions must go before the tables: the function behind each audit
	 * trigger can't be dropped while triggers still depend on it, and dropping the tables also
	 * removes the replication logs.
	 */
	public static void dropAuditSpace(Connection conn) throws SQLException {
		dropAuditTriggers(conn);
		dropAuditTables(conn);
	}

	/**
	 * information_schema.triggers has one row per event, meaning INSERT, UPDATE and DELETE, so
	 * DISTINCT leaves one row per trigger and table. The Java escape yields audit\_% in SQL, so
	 * the underscore is matched literally.
	 */
	private static void dropAuditTriggers(Connection conn) throws SQLException {
		ResultSet res = conn.createStatement().executeQuery(
			"SELECT distinct trigger_name, event_object_table FROM information_schema.triggers "
				+ "WHERE trigger_name LIKE 'audit\\_%'");
		while(res.next()) {
			String tgName  = res.getString(1);
			String tblName = res.getString(2);
			conn.createStatement().execute("DROP TRIGGER " + tgName + " ON " + tblName);
		}

		// DROP FUNCTION needs the argument list, so the flush functions with parameters are
		// dropped by their full signatures, including both known signatures of flush_audit_tables,
		// each with IF EXISTS. Any other audit function is assumed to take no arguments.
		res = conn.createStatement().executeQuery("SELECT p.proname FROM pg_catalog.pg_proc p "
			+ "LEFT JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace\n "
			+ "where n.nspname = 'audit'");
		while(res.next()) {
			String funcName = res.getString(1);
			if("flush_audit_tables".equals(funcName)) {
				conn.createStatement().execute("DROP FUNCTION IF EXISTS " +
					"audit.flush_audit_tables(only_done boolean, trunc_tables boolean)");
				conn.createStatement().execute("DROP FUNCTION IF EXISTS " +
					"audit.flush_audit_tables(only_done boolean, trunc_tables boolean, trunc_master_log boolean)");
			} else if("flush_audit_master".equals(funcName)) {
				conn.createStatement().execute("DROP FUNCTION IF EXISTS " +
					"audit.flush_audit_master(days int)");
			} else if("flush_audit_client".equals(funcName)) {
				conn.createStatement().execute("DROP FUNCTION IF EXISTS " +
					"audit.flush_audit_client(days int)");
			} else {
				// Covers audit_trigger, replication_enabled, audit_enabled and mg_session_user,
				// all created here without parameters.
				conn.createStatement().execute("DROP FUNCTION audit." + funcName + "()");
			}
		}
	}

	/**
	 * A second statement runs the drops because executing another query on st would close rs while
	 * it is still being read. The query joins each trigger to its table through tgrelid so that
	 * DROP TRIGGER can name both.
	 */
	public static void dropOldReplicationTriggers(Connection conn) throws SQLException {
		Statement st = conn.createStatement();
		Statement st_drop = conn.createStatement();
		ResultSet rs = st.executeQuery("SELECT relname, tgname FROM pg_trigger, pg_class " +
				"WHERE oid(pg_class) = tgrelid AND tgname LIKE 'replication_trigger_%'");
		while(rs.next()) {
			String tableName = rs.getString(1);
			String triggerName = rs.getString(2);
			st_drop.executeUpdate("DROP TRIGGER " + triggerName + " ON " + tableName);
		}
		rs.close();
		// Run after the triggers are gone, since a trigger function can't be dropped while
		// triggers still use it; each function is assumed to take no arguments.
		rs = st.executeQuery("SELECT proname FROM pg_proc WHERE proname LIKE 'replication_trigger_%'");
		while(rs.next()) {
			String funcName = rs.getString(1);
			st_drop.executeUpdate("DROP FUNCTION " + funcName + "()");
		}
		rs.close();
		st_drop.close();
		st.close();
	}

	/**
	 * Counts sequences, relkind 'S', with the given schema and name; schema and name are pasted
	 * into the SQL, and 1 means the sequence exists.
	 */
	private static boolean sequenceExists(String tableSpace, String name, Connection conn) throws SQLException {
		ResultSet existsResult = conn.createStatement().
				executeQuery(""
				+ "SELECT COUNT(*) FROM pg_class pgc "
				+ "JOIN pg_namespace pgn ON pgn.oid = pgc.relnamespace "
				+ "WHERE relkind = 'S' "
				+ "AND nspname = '" + tableSpace + "' "
				+ "AND relname = '" + name + "'");
		existsResult.next();
		boolean exists = existsResult.getInt(1) == 1;
		existsResult.close();
		return exists;
	}

	/**
	 * Each object is checked before it is dropped because, with autocommit off, a failing DROP
	 * would abort the whole transaction. CASCADE also removes objects that depend on the tables.
	 * main calls the trigger step just before this, so the second pass here finds nothing.
	 */
	public static void dropOldReplicationTables(Connection conn) throws SQLException {
		dropOldReplicationTriggers(conn);
		if(sequenceExists("public", "local_replication_log_seq", conn))
			conn.createStatement().execute("drop sequence local_replication_log_seq");
		if(sequenceExists("public", "master_replication_log_id_seq", conn))
			conn.createStatement().execute("drop sequence master_replication_log_id_seq");
		ResultSet existsResult = conn.createStatement().executeQuery(""
				+ "select count(*) from information_schema.tables where "
				+ "table_schema = 'public' and table_name = 'local_replication_log'");
		existsResult.next();
		if(existsResult.getInt(1) == 1)
			conn.createStatement().execute("drop table local_replication_log cascade");
		existsResult.close();
		existsResult = conn.createStatement().executeQuery(""
				+ "select count(*) from information_schema.tables where "
				+ "table_schema = 'public' and table_name = 'master_replication_log'");
		existsResult.next();

		if(existsResult.getInt(1) == 1)
			conn.createStatement().execute("drop table master_replication_log cascade");
		existsResult.close();
	}

	/**
	 * Only the schema, replication_slaves and replication_exceptions are created conditionally;
	 * audit_seq, both logs and all mirror tables are created unconditionally, so a second call
	 * without dropAuditSpace first fails on the first of them that exists.
	 */
	private static void createAuditTables(Connection conn) throws SQLException {
		if(!auditSchemaExists(conn))
			conn.createStatement().execute("CREATE SCHEMA audit");

		conn.createStatement().execute("CREATE SEQUENCE audit.audit_seq");

		if(!auditTableExists(conn, "replication_slaves")) {
			conn.createStatement().execute(
				"CREATE TABLE audit.replication_slaves " +
				"(id_suffix bigint primary key," +
				"ip_address text," +
				"skip_master_to_slave boolean," +
				"skip_slave_to_master boolean," +
				"description text)");
		}
		// One row per change per destination database, which is why destination_id_suffix is part
		// of the primary key.
		conn.createStatement().execute(
			"CREATE TABLE audit.master_replication_log " +
			"(audit_id bigint," +
			"audit_transaction_timestamp timestamp," +
			"table_name text," +
			"source_id_suffix integer," +
			"destination_id_suffix integer," +
			"status integer," +
			"PRIMARY KEY (audit_id, audit_transaction_timestamp, destination_id_suffix))");
		conn.createStatement().execute(
			"CREATE INDEX master_replication_log_ts_idx ON " +
			"audit.master_replication_log (audit_transaction_timestamp)");
		// Partial index over pending rows only (status 0), ordered per destination by transaction
		// time.
		conn.createStatement().execute("CREATE INDEX master_replication_log_status_idx ON " +
			"audit.master_replication_log (destination_id_suffix, audit_transaction_timestamp) " +
			"WHERE status = 0");
		ResultSet rs = conn.createStatement().executeQuery(
		    "SELECT id_suffix FROM audit.replication_slaves");
		// One partial index per slave registered at this moment; slaves added to
		// replication_slaves later get no index from this method.
		while(rs.next()) {
			long idSuffix = rs.getLong(1);
			conn.createStatement().execute("CREATE INDEX master_replication_log_status_idx_"+
				idSuffix + " ON " +
				"audit.master_replication_log (audit_transaction_timestamp, audit_id) " +
				"WHERE status = 0 AND destination_id_suffix = " + idSuffix);
		}
		rs.close();
		// audit_trigger fills this log with status 0. audit_transaction_timestamp is now(), the
		// start time of the writing transaction, so all rows from one transaction share it, and
		// the flush functions use that to keep or purge whole transactions.
		conn.createStatement().execute(
			"CREATE TABLE audit.local_replication_log " +
			"(audit_id bigint," +
			"audit_transaction_timestamp timestamp," +
			"table_name text," +
			"status integer," +
			"PRIMARY KEY (audit_id, audit_transaction_timestamp))");
		conn.createStatement().execute(
				"CREATE INDEX local_replication_log_ts_idx on audit.local_replication_log" +
				"(audit_transaction_timestamp) WHERE status = 0");

		// Tables listed here get no mirror table and no trigger, and audit_trigger skips logging
		// them for replication; the list includes itself and db_info. It is filled only when the
		// table is first created.
		if(!auditTableExists(conn, "replication_exceptions")) {
			conn.createStatement().execute(
				"CREATE TABLE audit.replication_exceptions (table_name text primary key)");
			conn.createStatement().execute(
				"INSERT INTO audit.replication_exceptions VALUES ('replication_exceptions')");
			conn.createStatement().execute(
				"INSERT INTO audit.replication_exceptions VALUES ('db_info')");
			conn.createStatement().execute(
				"INSERT INTO audit.replication_exceptions VALUES ('broadcast_events')");
			conn.createStatement().execute(
				"INSERT INTO audit.replication_exceptions VALUES ('quick_login_buttons')");
			conn.createStatement().execute(
				"INSERT INTO audit.replication_exceptions VALUES ('document_numbering_values')");
			conn.createStatement().execute(
				"INSERT INTO audit.replication_exceptions VALUES ('preparation_event_numbering_values')");
			conn.createStatement().execute(
				"INSERT INTO audit.replication_exceptions VALUES ('form_field_visibility')");
			conn.createStatement().execute(
					"INSERT INTO audit.replication_exceptions VALUES ('inventory_events')");
			conn.createStatement().execute(
					"INSERT INTO audit.replication_exceptions VALUES ('package_type_inventory_entry_product_types')");
			conn.createStatement().execute(
					"INSERT INTO audit.replication_exceptions VALUES ('pre_commit_checks')");
		}

		// Public tables with no entry in replication_exceptions; table_type isn't filtered here,
		// so views also get a mirror table, while only base tables get triggers below.
		ResultSet res = conn.createStatement().executeQuery(
			"SELECT information_schema.tables.table_name "
			+ "FROM information_schema.tables "
			+ "LEFT JOIN audit.replication_exceptions "
			+ "ON information_schema.tables.table_name = audit.replication_exceptions.table_name "
			+ "WHERE audit.replication_exceptions.table_name IS NULL "
			+ "AND information_schema.tables.table_schema = 'public'");
		while(res.next()) {
			StringBuilder columnsBuilder = new StringBuilder();
			String tableName = res.getString(1);
			// Columns follow ordinal_position because audit_trigger inserts the row as (row).*
			// after the four audit columns, matching by position. If the live table later gains a
			// column, its mirror has to be rebuilt for that insert to fit.
			ResultSet columns = conn.createStatement().
				executeQuery("SELECT column_name, udt_name FROM information_schema.columns "
						+ "WHERE table_name = '" + tableName + "' "
						+ "AND table_schema = 'public' ORDER BY ordinal_position");
			while(columns.next()){
			    columnsBuilder.append(columns.getString(1)).append(" ").append(columns.getString(2)).append(",\n");
			}
			// Example: public.product(id int8, name text) gives audit.product(audit_id,
			// audit_transaction_timestamp, audit_action, audit_session_user, id int8, name text,
			// PRIMARY KEY(...)); the builder's trailing comma is absorbed by the PRIMARY KEY
			// clause.
			conn.createStatement().execute(
			    "CREATE TABLE audit." + tableName + " " +
			        "(audit_id BIGINT," +
			        "audit_transaction_timestamp TIMESTAMP," +
					"audit_action CHAR(6) CHECK (audit_action IN ('INSERT', 'UPDATE', 'DELETE'))," +
			        "audit_session_user TEXT," +
			        columnsBuilder.toString() +
			        "PRIMARY KEY (audit_id, audit_transaction_timestamp))");
			conn.createStatement().execute("CREATE INDEX audit_" + tableName + "_ts_idx on audit." + tableName +
			        "(audit_transaction_timestamp)");
		}
	}

	/**
	 * Tables must exist first, because the trigger step joins audit.replication_exceptions and
	 * each trigger writes into the mirror and log tables.
	 */
	public static void createAuditSpace(Connection conn) throws SQLException {
		createAuditTables(conn);
		createAuditTriggers(conn);
	}

	/**
	 * Creates audit.audit_trigger and its helper functions, attaches it to each eligible table,
	 * then adds the flush functions. The trigger runs after each row change, returns NULL (ignored
	 * for AFTER triggers), and writes nothing when audit_enabled() is false or
	 * in_replication_thread() is true. Example id: sequence part 42 and suffix 7 give
	 * centiseconds*1000000 + 42007, so the suffix must stay below 1000; at part 999 it sleeps one
	 * centisecond so the time part moves on before the part wraps to 0. UPDATEs whose old and new
	 * row text are equal are skipped.
	 */
	private static void createAuditTriggers(Connection conn) throws SQLException {

		// audit id = centiseconds since epoch, a 3-digit sequence part and the local id suffix
		conn.createStatement().execute(
				"CREATE OR REPLACE FUNCTION audit.audit_trigger()\n"
				+ "returns TRIGGER AS $$\n"
				+ "DECLARE\n"
				+ "    audit_seq BIGINT;\n"
				+ "    audit_seq_part BIGINT;\n"
				+ "    session_user text;\n"
				+ "    my_suffix integer;\n"
				+ "    replication_exception text;\n"
				+ "BEGIN\n"
					+ "    IF NOT audit.audit_enabled() THEN\n"
					+ "        RETURN NULL;\n"
					+ "    END IF;\n"
					+ "    IF in_replication_thread() THEN\n"
					+ "        RETURN NULL;\n"
					+ "    END IF;\n"
					+ "    SELECT audit.mg_session_user() INTO session_user;\n"
					+ "    SELECT id_suffix FROM db_info INTO my_suffix;\n"
					+ "    SELECT NEXTVAL('audit.audit_seq')%1000 INTO audit_seq_part;\n"
					+ "    SELECT (((extract(epoch from clock_timestamp())*100)::bigint)*1000000\n"
					+ "          +(audit_seq_part)*1000+my_suffix) INTO audit_seq;\n"
					+ "    IF (audit_seq_part > 998) THEN\n"
					+ "        PERFORM pg_sleep(0.01);\n"
					+ "    END IF;\n"
					+ "    IF (TG_OP = 'DELETE') THEN\n"
					+ "        EXECUTE 'INSERT INTO audit.' || quote_ident(TG_RELNAME)\n"
					+ "            || ' SELECT ' || quote_literal(audit_seq) || ', now(), ' || quote_literal(TG_OP)\n"
					+ "            || ', ' || quote_literal(session_user) || ', (' || quote_literal(textin(record_out(OLD)))\n"
					+ "            || '::' || textin(regclassout(TG_RELID)) || ').*';\n"
					+ "        -- RAISE NOTICE 'delete insert';\n"
					+ "    ELSIF (TG_OP = 'UPDATE') THEN\n"
					+ "        IF textin(record_out(NEW)) = textin(record_out(OLD)) THEN\n"
					+ "            -- RAISE NOTICE 'skip update';\n"
					+ "            RETURN NULL;\n"
					+ "        END IF;\n"
					+ "        EXECUTE 'INSERT INTO audit.' || quote_ident(TG_RELNAME)\n"
					+ "            || ' SELECT ' || quote_literal(audit_seq) || ', now(), ' || quote_literal(TG_OP)\n"
					+ "            || ', ' || quote_literal(session_user) || ', (' || quote_literal(textin(record_out(NEW)))\n"
					+ "            || '::' || textin(regclassout(TG_RELID)) || ').*';\n"
					+ "        -- RAISE NOTICE 'update insert';\n"
					+ "    ELSIF (TG_OP = 'INSERT') THEN\n"
					+ "        EXECUTE 'INSERT INTO audit.' || quote_ident(TG_RELNAME)\n"
					+ "            || ' SELECT ' || quote_literal(audit_seq) || ', now(), ' || quote_literal(TG_OP)\n"
					+ "            || ', ' || quote_literal(session_user) || ', (' || quote_literal(textin(record_out(NEW)))\n"
					+ "            || '::' || textin(regclassout(TG_RELID)) || ').*';\n"
					+ "        -- RAISE NOTICE 'insert insert';\n"
					+ "    END IF;\n"
					+ "    BEGIN\n"
					+ "        SELECT table_name FROM audit.replication_exceptions\n"
					+ "            WHERE table_name = TG_RELNAME INTO replication_exception;\n"
					+ "        EXCEPTION\n"
					+ "            WHEN undefined_table THEN\n"
					+ "                replication_exception := NULL;\n"
					+ "                -- RAISE NOTICE 'no replication_exceptions table';\n"
					+ "    END;\n"
					+ "    IF audit.replication_enabled() AND replication_exception IS NULL THEN\n"
					+ "        INSERT INTO audit.local_replication_log VALUES (audit_seq, now(), TG_RELNAME, 0);\n"
					+ "        -- RAISE NOTICE 'rep store';\n"
					+ "    ELSE\n"
					+ "        -- RAISE NOTICE 'rep skip';\n"
					+ "    END IF;\n"
					+ "    RETURN NULL;\n"
					+ "END\n"
					+ "$$ LANGUAGE plpgsql;");

		// True when either db_info flag is true. A missing table or column gives false, and NULL
		// flags also end at false because IF on NULL takes the false branch.
		conn.createStatement().execute(
			"CREATE OR REPLACE FUNCTION audit.replication_enabled() RETURNS BOOLEAN AS $$\n"
			+ "DECLARE\n"
			+ "    master boolean;\n"
			+ "    slave boolean;\n"
			+ "BEGIN\n"
			+ "    begin\n"
			+ "        select replication_master from db_info into master;\n"
			+ "        exception\n"
			+ "            when undefined_table then return false;\n"
			+ "            when undefined_column then return false;\n"
			+ "    end;\n"
			+ "    begin\n"
			+ "        SELECT replication_slave FROM db_info INTO slave;\n"
			+ "        exception\n"
			+ "            when undefined_table then return false;\n"
			+ "            when undefined_column then return false;\n"
			+ "    end;\n"
			+ "\n"
			+ "    IF master OR slave THEN\n"
			+ "        RETURN true;\n"
			+ "    END IF;\n"
			+ "    RETURN false;\n"
			+ "END\n"
			+ "$$ LANGUAGE plpgsql;");

		// Returns db_info.audit, or false when the table or column is missing or the value is
		// NULL; runWithAuditDisabled switches auditing through this column.
		conn.createStatement().execute(
			"CREATE OR REPLACE FUNCTION audit.audit_enabled() RETURNS BOOLEAN AS $$\n"
			+ "DECLARE\n"
			+ "    audit_enabled boolean;\n"
			+ "BEGIN\n"
			+ "    BEGIN\n"
			+ "        SELECT audit from db_info INTO audit_enabled;\n"
			+ "        EXCEPTION\n"
			+ "            WHEN UNDEFINED_TABLE THEN RETURN false;\n"
			+ "            WHEN UNDEFINED_COLUMN THEN RETURN false;\n"
			+ "    END;\n"
			+ "\n"
			+ "    IF audit_enabled IS NOT NULL THEN\n"
			+ "        RETURN audit_enabled;\n"
			+ "    END IF;\n"
			+ "    RETURN false;\n"
			+ "END\n"
			+ "$$ LANGUAGE plpgsql;");

		// Gives 'SYSTEM' when quasara.session_user was never defined in the session, and
		// '<unknown>' when it reads as NULL.
		conn.createStatement().execute(
			"CREATE OR REPLACE FUNCTION audit.mg_session_user() RETURNS TEXT\n"
			+ "    AS $$\n"
			+ "DECLARE\n"
			+ "    mg_session_user TEXT;\n"
			+ "BEGIN\n"
			+ "    BEGIN\n"
			+ "        SELECT current_setting('quasara.session_user') INTO mg_session_user;\n"
			+ "        EXCEPTION WHEN UNDEFINED_OBJECT THEN RETURN 'SYSTEM';\n"
			+ "    END;\n"
			+ "\n"
			+ "    IF mg_session_user IS NOT NULL THEN\n"
			+ "        RETURN mg_session_user;\n"
			+ "    END IF;\n"
			+ "    RETURN '<unknown>';\n"
			+ "END\n"
			+ "$$ LANGUAGE plpgsql;"
		);

		// Views are excluded because an AFTER ... FOR EACH ROW trigger can't be created on a view.
		ResultSet res = conn.createStatement().executeQuery(
			"SELECT information_schema.tables.table_name FROM information_schema.tables " +
			"left join audit.replication_exceptions ON tables.table_name = audit.replication_exceptions.table_name " +
			"WHERE audit.replication_exceptions.table_name IS NULL AND tables.table_schema = 'public' AND " +
				"tables.table_type != 'VIEW'");
		while(res.next()) {
			String tableName = res.getString(1);
			// Existing triggers named audit_<table> are left in place, so this loop can be rerun
			// without errors from duplicate triggers.
			ResultSet triggerExists = conn.createStatement().executeQuery(
				"select count(*) from pg_trigger where tgname = 'audit_" + tableName + "'");
			triggerExists.next();
			if(triggerExists.getInt(1)==0) {
				conn.createStatement().execute(
					"create trigger audit_" + tableName +
						" after insert or update or delete on " + tableName +
						" for each row execute procedure audit.audit_trigger();");
			}
		}

		// Runs last, so the flush functions are created after the tables they read.
		createAuditFlushFunctions(conn);
	}

	/**
	 * CREATE OR REPLACE lets this run repeatedly; the flush entry points call it before every
	 * flush.
	 */
	private static void createAuditFlushFunctions(Connection conn) throws SQLException {
		// For each transaction timestamp older than the given days, the whole transaction is
		// skipped if any of its rows in either log still has status 0; otherwise every master log
		// row with that timestamp and its mirror row are deleted. Example: days 7 builds the
		// interval '7 days', so only transactions started more than a week ago are considered.
		conn.createStatement().execute(
			"CREATE OR REPLACE FUNCTION audit.flush_audit_master(days integer) RETURNS VOID AS $$\n"
			+ "DECLARE\n"
			+ "    row record;\n"
			+ "    intervalDays varchar(255);\n"
			+ "    logRowsDeleted integer;\n"
			+ "    ts timestamp;\n"
			+ "BEGIN\n"
			+ "\n"
			+ "    intervalDays := days||' days';\n"
			+ "    logRowsDeleted := 0;\n"
			+ "\n"
			+ "    -- find all transactions\n"
			+ "    FOR ts IN  SELECT DISTINCT audit_transaction_timestamp FROM audit.master_replication_log\n"
			+ "            WHERE audit_transaction_timestamp < (now() - intervalDays::interval) LOOP\n"
			+ "\n"
			+ "        -- remove those which have rows with status = 0\n"
			+ "        CONTINUE WHEN EXISTS (SELECT 1 FROM audit.master_replication_log WHERE audit_transaction_timestamp = ts AND status = 0);\n"
			+ "        CONTINUE WHEN EXISTS (SELECT 1 FROM audit.local_replication_log WHERE audit_transaction_timestamp = ts AND status = 0);\n"
			+ "\n"
			+ "        FOR row IN SELECT audit_id, table_name FROM audit.master_replication_log WHERE audit_transaction_timestamp = ts LOOP\n"
			+ "            EXECUTE 'DELETE FROM audit.' || quote_ident(row.table_name) || ' WHERE audit_id = ' || quote_literal(row.audit_id);\n"
			+ "            DELETE FROM audit.master_replication_log WHERE audit_id = row.audit_id;\n"
			+ "            logRowsDeleted := logRowsDeleted + 1;\n"
			+ "        END LOOP;\n"
			+ "    END LOOP;\n"
			+ "    RAISE NOTICE 'Deleted % rows from master_replication_log', logRowsDeleted;\n"
			+ "END;\n"
			+ "$$ LANGUAGE PLPGSQL;");

		// Same rule as flush_audit_master but driven by audit.local_replication_log; it still
		// checks both logs for pending rows before deleting anything.
		conn.createStatement().execute(
			"CREATE OR REPLACE FUNCTION audit.flush_audit_client(days integer) RETURNS VOID AS $$\n"
			+ "DECLARE\n"
			+ "    row record;\n"
			+ "    intervalDays varchar(255);\n"
			+ "    logRowsDeleted integer;\n"
			+ "    ts timestamp;\n"
			+ "BEGIN\n"
			+ "\n"
			+ "    intervalDays := days||' days';\n"
			+ "    logRowsDeleted := 0;\n"
			+ "\n"
			+ "    -- find all transactions\n"
			+ "    FOR ts IN  SELECT DISTINCT audit_transaction_timestamp FROM audit.local_replication_log\n"
			+ "            WHERE audit_transaction_timestamp < (now() - intervalDays::interval) LOOP\n"
			+ "\n"
			+ "        -- remove those which have rows with status = 0\n"
			+ "        CONTINUE WHEN EXISTS (SELECT 1 FROM audit.master_replication_log WHERE audit_transaction_timestamp = ts AND status = 0);\n"
			+ "        CONTINUE WHEN EXISTS (SELECT 1 FROM audit.local_replication_log WHERE audit_transaction_timestamp = ts AND status = 0);\n"
			+ "\n"
			+ "        FOR row IN SELECT audit_id, table_name FROM audit.local_replication_log WHERE audit_transaction_timestamp = ts LOOP\n"
			+ "            EXECUTE 'DELETE FROM audit.' || quote_ident(row.table_name) || ' WHERE audit_id = ' || quote_literal(row.audit_id);\n"
			+ "            DELETE FROM audit.local_replication_log WHERE audit_id = row.audit_id;\n"
			+ "            logRowsDeleted := logRowsDeleted + 1;\n"
			+ "        END LOOP;\n"
			+ "    END LOOP;\n"
			+ "    RAISE NOTICE 'Deleted % rows from local_replication_log', logRowsDeleted;\n"
			+ "END;\n"
			+ "$$ LANGUAGE PLPGSQL;");
	}

	/**
	 * Prints the row count before and after the flush inside the same transaction, then commits;
	 * this commit also commits any earlier work that main did on the connection.
	 */
	public static void flushMasterReplicationLog(Connection conn, int days) throws SQLException {
		createAuditFlushFunctions(conn);
		conn.setAutoCommit(false);
		findLogCount(conn, true, true);
		conn.createStatement().execute("SELECT audit.flush_audit_master(" + days + ")");
		findLogCount(conn, true, false);
		conn.commit();
	}

	/**
	 * Local-log counterpart of flushMasterReplicationLog, with the same ordering and commit.
	 */
	public static void flushLocalReplicationLog(Connection conn, int days) throws SQLException {
		createAuditFlushFunctions(conn);
		conn.setAutoCommit(false);
		findLogCount(conn, false, true);
		conn.createStatement().execute("SELECT audit.flush_audit_client(" + days + ")");
		findLogCount(conn, false, false);
		conn.commit();
	}

	/**
	 * master chooses which log is counted and before only changes the printed label; an empty
	 * result leaves count at 0.
	 */
	private static void findLogCount(Connection conn, boolean master, boolean before) throws SQLException {
		ResultSet rs = conn.createStatement().executeQuery(
				"SELECT COUNT(*) FROM audit." + (master ? "master" : "local") +"_replication_log");
		int count=0;
		if(rs.next()) count = rs.getInt(1);
		rs.close();
		printWithDate("Rows " + (before ? "before" : "after") + " flush: " + count);
	}

	private static void printWithDate(String value) {
		Date now = new Date();
		System.out.println(DATE_FORMAT.format(now) + " " + value);
	}

	/**
	 * Runs the actions in a fixed order whatever order the options are given in: drop_old, enable,
	 * disable, create, drop, then flushes. For example, -create_audit -drop_audit creates and then
	 * drops. Everything shares one transaction that is committed at the end, except that a flush
	 * commits on its own.
	 */
	@SuppressWarnings("static-access")
	public static void main(String[] args) {
		Option dbOption = new Option("db", true, "Name of the database");
		dbOption.setRequired(true);
		Option hostOption = new Option("h", true, "Database host (name or ip)");
		Options options = new Options();
		options.addOption(dbOption);
		options.addOption(hostOption);
		options.addOption("drop_old", false, "drop old replication triggers");
		options.addOption("enable_audit", false, "enable audit triggers");
		options.addOption("disable_audit", false, "disable audit triggers");
		options.addOption("create_audit", false, "create audit triggers and tables");
		options.addOption("drop_audit", false, "drop audit triggers and tables");
		// setOptionalArg lets the option appear bare; it then falls back to 7 days below.
		Option option = new Option("flush_master_log", true,
			"delete processed rows from master replication log");
		option.setOptionalArg(true);
		options.addOption(option);
		option = new Option("flush_local_log", true,
			"delete processed rows from local replication log");
		option.setOptionalArg(true);
		options.addOption(option);
		options.addOption("?", "help", false, "show help screen");
		CommandLineParser parser = new PosixParser();

		Connection conn = null;
		try {
			CommandLine line = parser.parse(options, args);

			// Help is printed and the process exits before any driver load or connection.
			if(line.hasOption("?")) {
				HelpFormatter helpFormatter = new HelpFormatter();
				helpFormatter.setWidth(100);
				helpFormatter.printHelp(ReplicationUtils.class.getName(), options);
				System.exit(0);
			}

			Class.forName("org.postgresql.Driver");

			String dbConn = "jdbc:postgresql://" +
					(line.hasOption("h") ? line.getOptionValue("h") : "localhost") + "/" +
					line.getOptionValue("db");

			conn = getReplicationConnection(dbConn);
			conn.setAutoCommit(false);

			if(line.hasOption("drop_old")) {
				dropOldReplicationTriggers(conn);
				dropOldReplicationTables(conn);
				System.err.println("Dropped old replicaiton triggers");
			}

			if(line.hasOption("enable_audit")) {
				enableAuditTriggers(conn);
				System.err.println("Enabled audit triggers");
			}

			if(line.hasOption("disable_audit")) {
				disableAuditTriggers(conn);
				System.err.println("Disabled audit triggers");
			}

			if(line.hasOption("create_audit")) {
				createAuditSpace(conn);
				System.err.println("Created audit tables and triggers");
			}

			if(line.hasOption("drop_audit")) {
				dropAuditSpace(conn);
				System.err.println("Dropped audit triggers and tables");
			}

			if(line.hasOption("flush_master_log")) {
				String parameterValue = line.getOptionValue("flush_master_log");
				// A bare -flush_master_log gives 7, and -flush_master_log 30 gives 30; a
				// non-numeric value throws NumberFormatException, which none of the catch blocks
				// handle.
				int days = parameterValue == null ? 7 : Integer.parseInt(parameterValue);
				printWithDate("Flushing master log for rows replicated over " +
					days + " days ago");
				flushMasterReplicationLog(conn, days);
				printWithDate("Flushing complete");
			}

			if(line.hasOption("flush_local_log")) {
				String parameterValue = line.getOptionValue("flush_local_log");
				int days = parameterValue == null ? 7 : Integer.parseInt(parameterValue);
				printWithDate("Flushing local log for rows replicated over " +
					days + " days ago");
				flushLocalReplicationLog(conn, days);
				printWithDate("Flushing complete");
			}

			conn.commit();
		} catch (ParseException e) {
			HelpFormatter helpFormatter = new HelpFormatter();
			helpFormatter.setWidth(100);
			helpFormatter.printHelp(ReplicationUtils.class.getName(), options);
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			// Rolls back whatever hasn't been committed yet; work already committed by a flush
			// stays, and a rollback failure is ignored so that the original error is printed.
			try {
				if(conn != null) conn.rollback();
			} catch(SQLException ignored) {};
			e.printStackTrace();
		}
	}

	/**
	 * Reads the id suffix from the db_info row with id 1, the same column audit_trigger places in
	 * the last three digits of each audit id; a missing row raises RuntimeException.
	 */
	public static int getReplicationIdSuffix(Connection conn) throws SQLException {
		Statement stat = conn.createStatement();
		try {
			ResultSet rset = stat.executeQuery("SELECT id_suffix FROM db_info WHERE id=1");
			if(!rset.next()) throw new RuntimeException("Can't get value for id_suffix!");
			return rset.getInt(1);
		} finally {
			stat.close();
		}
	}
}
