/*
 * Applies startup database fixes in one Hibernate transaction and keeps a comma-separated record
 * of run-once fixes in the db_info.executed_fixes column. loadFixes installs the aggr_concat
 * function, builds the fix list, rejects duplicate codes, then runs each fix over the session's
 * JDBC connection, skipping run-once fixes whose code is already recorded. The public helpers read
 * and append that record; when the column does not exist they read an empty set and write nothing,
 * so they can run against a schema that lacks it.
 */
package si.quasara.common.hibernate.dbfix;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.postgresql.util.PSQLException;

import si.quasara.blagajna.common.util.dbfixes.FixConcatFunction;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.fixes.FixAp383;
import si.quasara.common.hibernate.dbfix.fixes.FixLb21697;
import si.quasara.common.hibernate.dbfix.fixes.FixLb21741;
import si.quasara.common.hibernate.dbfix.fixes.FixLb21877;
import si.quasara.common.hibernate.dbfix.fixes.FixLb21885;
import si.quasara.common.hibernate.dbfix.fixes.FixLb21890;
import si.quasara.common.hibernate.dbfix.fixes.FixLb21905;
import si.quasara.common.hibernate.dbfix.fixes.FixLb22061;
import si.quasara.common.hibernate.dbfix.fixes.FixLb22171;
import si.quasara.common.hibernate.dbfix.fixes.FixLb22316;
import si.quasara.common.hibernate.dbfix.fixes.FixLb22721;
import si.quasara.common.hibernate.dbfix.fixes.FixLb23625;
import si.quasara.common.hibernate.dbfix.fixes.FixLb23629;
import si.quasara.common.hibernate.dbfix.fixes.FixLb23670;
import si.quasara.common.hibernate.dbfix.fixes.FixLb23683;
import si.quasara.common.hibernate.dbfix.fixes.FixLb23698;
import si.quasara.common.hibernate.dbfix.fixes.FixLb23753;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24087;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24310;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24365;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24385;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24388;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24396;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24402;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24403;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24587;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24616;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24627;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24734;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24807;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24880;
import si.quasara.common.hibernate.dbfix.fixes.FixLb24999;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25051;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25090;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25105;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25159;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25168;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25222;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25358;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25388;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25402;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25412;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25524;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25642;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25655;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25662;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25678;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25759;
import si.quasara.common.hibernate.dbfix.fixes.FixLb25895;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26023;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26089;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26097;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26197;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26227;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26261;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26359;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26366;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26846;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26906;
import si.quasara.common.hibernate.dbfix.fixes.FixLb26998;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27153;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27356;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27358;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27368;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27427;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27429;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27507;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27533;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27613;
import si.quasara.common.hibernate.dbfix.fixes.FixLb27850;
import si.quasara.common.hibernate.dbfix.fixes.FixLb28056;
import si.quasara.common.hibernate.dbfix.fixes.FixLb28069;
import si.quasara.common.hibernate.dbfix.fixes.FixLb28096;
import si.quasara.common.hibernate.dbfix.fixes.FixLb28098;
import si.quasara.common.hibernate.dbfix.fixes.FixLb28150;
import si.quasara.common.hibernate.dbfix.fixes.FixLb28321;
import si.quasara.common.hibernate.dbfix.fixes.FixRevokeOldDbCredentials;
import si.quasara.common.util.StringUtils;

public class FixUtils {

	/**
	 * Messages are logged under the HibernateUtils category, not FixUtils.
	 */
	private static final Logger LOG = Logger.getLogger(HibernateUtils.class);

	/**
	 * Hibernate, SQL and I/O errors are logged and swallowed, so startup continues while the
	 * finally block rolls back everything done in this transaction; the RuntimeException from the
	 * duplicate-code check is not caught and propagates after that rollback, skipping the closing
	 * log line.
	 */
	public static void loadFixes() {

		LOG.info("Loading database fixes...");

		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtils.createSession();
			tx = session.beginTransaction();
			try {
				// Every fix and every bookkeeping query uses this one connection, so their
				// statements belong to the transaction begun above and are committed together at
				// the end.
				Connection conn = session.connection();
				
				LOG.info("Adding aggr_concat function");
				// Runs on every call before any fix, outside the run-once check.
				FixConcatFunction.createAggrConcatFunction(conn);
				// List order is execution order and is not sorted by the number in the class name;
				// FixLb23629 runs first and FixLb25105 runs after FixLb27850.
				List<Fix> fixes = new ArrayList<>();
				fixes.add(new FixLb23629());
				fixes.add(new FixLb21741());
				fixes.add(new FixLb21697());
				fixes.add(new FixLb21877());
				fixes.add(new FixLb21885());
				fixes.add(new FixLb21890());
				fixes.add(new FixLb21905());
				fixes.add(new FixLb22061());
				fixes.add(new FixLb22171());
				fixes.add(new FixRevokeOldDbCredentials());
				fixes.add(new FixLb22316());
				fixes.add(new FixLb22721());
				fixes.add(new FixLb23670());
				fixes.add(new FixLb23625());
				fixes.add(new FixLb23683());
				fixes.add(new FixLb23698());
				fixes.add(new FixLb23753());
				fixes.add(new FixLb24087());
				fixes.add(new FixLb24310());
				fixes.add(new FixAp383());
				fixes.add(new FixLb24365());
				fixes.add(new FixLb24388());
				fixes.add(new FixLb24385());
				fixes.add(new FixLb24396());
				fixes.add(new FixLb24403());
				fixes.add(new FixLb24402());
				fixes.add(new FixLb24587());
				fixes.add(new FixLb24627());
				fixes.add(new FixLb24616());
				fixes.add(new FixLb24734());
				fixes.add(new FixLb24807());
				fixes.add(new FixLb24880());
				fixes.add(new FixLb24999());
				fixes.add(new FixLb25051());
				fixes.add(new FixLb25090());
				fixes.add(new FixLb25159());
				fixes.add(new FixLb25168());
				fixes.add(new FixLb25222());
				fixes.add(new FixLb25358());
				fixes.add(new FixLb25388());
				fixes.add(new FixLb25402());
				fixes.add(new FixLb25412());
				fixes.add(new FixLb25524());
				fixes.add(new FixLb25642());
				fixes.add(new FixLb25655());
				fixes.add(new FixLb25662());
				fixes.add(new FixLb25678());
				fixes.add(new FixLb25759());
				fixes.add(new FixLb25895());
				fixes.add(new FixLb26023());
				fixes.add(new FixLb26089());
				fixes.add(new FixLb26097());
				fixes.add(new FixLb26197());
				fixes.add(new FixLb26227());
				fixes.add(new FixLb26261());
				fixes.add(new FixLb26359());
				fixes.add(new FixLb26366());
				fixes.add(new FixLb26846());
				fixes.add(new FixLb26906());
				fixes.add(new FixLb27153());
				fixes.add(new FixLb27368());
				fixes.add(new FixLb26998());
				fixes.add(new FixLb27356());
				fixes.add(new FixLb27358());
				fixes.add(new FixLb27427());
				fixes.add(new FixLb27429());
				fixes.add(new FixLb27507());
				fixes.add(new FixLb27533());
				fixes.add(new FixLb27613());
				fixes.add(new FixLb27850());
				fixes.add(new FixLb25105());
				fixes.add(new FixLb28056());
				fixes.add(new FixLb28069());
				fixes.add(new FixLb28096());
				fixes.add(new FixLb28098());
				fixes.add(new FixLb28150());
				fixes.add(new FixLb28321());
				
				// Checked before any fix runs, so two fixes sharing a code stop the whole load
				// instead of one being skipped as already executed.
				checkForDuplicateFixCodes(fixes);
				for (Fix fix : fixes) {
					// Run-once fixes are skipped when their code is in db_info.executed_fixes,
					// while the others run on every call of loadFixes; recording a code is left to
					// addToAlreadyExecutedFix, which this loop does not call.
					if (fix.runOnlyOnce()){
						if (!fixExecuted(conn, fix))
							fix.performFix(conn);
						else
							LOG.info("Fix " + fix.getUniqueCode() + " skipped as already executed.");
					} else
						fix.performFix(conn);
				}
				// Single commit point, reached only if every fix finished without throwing.
				tx.commit();
			} catch (HibernateException ex) {
				LOG.error("LoadFixes exception!", ex);
			} catch (SQLException ex) {
				LOG.error("LoadFixes exception!", ex);
			} catch (IOException ex) {
				LOG.error("LoadFixes exception!", ex);
			}
		} finally {
			// If the commit was not reached the transaction is still active and is rolled back
			// here; after a successful commit isActive is false and nothing is undone.
			if (session != null) {
				if (tx != null && tx.isActive())
					tx.rollback();
				session.close();
			}
		}

		LOG.info("Finished loading database fixes.");
	}

	/**
	 * Tracks codes seen so far in a HashSet; e.g. codes A, B, A fail on the third entry with A in
	 * the message.
	 */
	private static void checkForDuplicateFixCodes(List<Fix> fixes) {
		Set<String> codes = new HashSet<>();
		for (Fix fix : fixes) {
			String uniqueCode = fix.getUniqueCode();
			if (codes.contains(uniqueCode))
				throw new RuntimeException("Duplicated fix keys " + uniqueCode + ". Copy/paste done wrong :)");
			codes.add(uniqueCode);
		}

	}

	/**
	 * Rereads db_info on every call instead of caching the set, so it reflects codes recorded
	 * earlier on the same connection.
	 */
	private static boolean fixExecuted(Connection conn, Fix fix) throws SQLException {
		Set<String> alreadyExecutedFixes = getAlreadyExecutedFixes(conn);
		return alreadyExecutedFixes.contains(fix.getUniqueCode());
	}

	/**
	 * Returns true only when public.db_info has an executed_fixes column; a PSQLException from the
	 * query yields false, other SQLExceptions propagate, and the statement is closed in every
	 * case.
	 */
	public static boolean executedFixesFieldExists(Connection conn) throws SQLException {
		boolean result;
		Statement stat = conn.createStatement();
		try {
			// Asks information_schema instead of selecting the column, so a missing column gives
			// false rather than an SQL error.
			ResultSet resultSet  = stat.executeQuery("SELECT EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema='public' AND table_name='db_info' AND column_name='executed_fixes');");
			resultSet.next();
			result = resultSet.getBoolean(1);
		} catch (PSQLException e) {
			result = false;
		} finally {
			stat.close();
		}
		return result;
	}
	/**
	 * Returns an empty set when the column is missing or db_info has no rows; only one row is
	 * read, and a null value is parsed as an empty string.
	 */
	public static Set<String> getAlreadyExecutedFixes(Connection conn) throws SQLException {
		Set<String> alreadyExecutedFixes = new HashSet<>();
		if (executedFixesFieldExists(conn)) {
			Statement stat = conn.createStatement();
			ResultSet rs = stat.executeQuery("SELECT executed_fixes FROM db_info LIMIT 1;");
			if (rs.next()) {
				String fixesString = rs.getString(1);
				Set<String> fixes =
						StringUtils.fromCsvLine(fixesString == null ? "" : fixesString, ",");
				alreadyExecutedFixes.addAll(fixes);
			}
			stat.close();
		}
		return alreadyExecutedFixes;
	}

	/**
	 * Read-modify-write of the whole record: current codes are read, the new code added, and the
	 * joined string written to every db_info row, since the UPDATE has no WHERE clause. A code
	 * already present leaves the set unchanged but is still written back.
	 */
	public static void addToAlreadyExecutedFix(Connection conn, String uniqueCode) throws SQLException {
		if(executedFixesFieldExists(conn)) {
			Set<String> alreadyExecutedFixes = getAlreadyExecutedFixes(conn);
			alreadyExecutedFixes.add(uniqueCode);
			// Joined order follows HashSet iteration, not insertion; e.g. a stored A,B plus C may
			// be written back as C,A,B.
			String fixesString = StringUtils.build(alreadyExecutedFixes, ",");
			PreparedStatement stat = conn.prepareStatement("UPDATE db_info SET executed_fixes=?");
			try {
				stat.setString(1, fixesString);
				stat.execute();
			} finally {
				stat.close();
			}
		}
	}
}
