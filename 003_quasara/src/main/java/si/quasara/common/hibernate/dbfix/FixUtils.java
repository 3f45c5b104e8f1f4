/*
 * Applies database fixes inside one Hibernate transaction on a freshly created session. loadFixes
 * builds the ordered list of fixes and passes it to performFixes. performFixes creates the
 * aggr_concat function, rejects duplicate unique codes, then runs each fix on the session's JDBC
 * connection. Run-once fixes are skipped when their code already appears in the executed_fixes
 * column of db_info. The public helpers read and extend that column, treating a missing column as
 * no fixes executed. The work is committed once after the last fix, and a failure before that
 * leaves the transaction to be rolled back.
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
import si.quasara.common.hibernate.dbfix.fixes.FixLb23753;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29221;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29278;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29286;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29343;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29345;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29346;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29353;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29390;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29429;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29439;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29494;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29583;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29618;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29702;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29708;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29742;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29791;
import si.quasara.common.hibernate.dbfix.fixes.FixLb30217;
import si.quasara.common.hibernate.dbfix.fixes.FixLb30740;
import si.quasara.common.hibernate.dbfix.fixes.FixLb30758;
import si.quasara.common.hibernate.dbfix.fixes.FixLb30773;
import si.quasara.common.hibernate.dbfix.fixes.FixLb30794;
import si.quasara.common.hibernate.dbfix.fixes.FixLb30839;
import si.quasara.common.hibernate.dbfix.fixes.FixLb30892;
import si.quasara.common.hibernate.dbfix.fixes.FixLb30900;
import si.quasara.common.hibernate.dbfix.fixes.FixLb30957;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31085;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31091;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31147;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31172;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31183;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31408;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31428;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31438;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31501;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31557;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31561;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31575;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31859;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31892;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31942;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31958;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31973;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31985;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31991;
import si.quasara.common.hibernate.dbfix.fixes.FixLb31996;
import si.quasara.common.hibernate.dbfix.fixes.FixLb32002;
import si.quasara.common.hibernate.dbfix.fixes.FixLb32013;
import si.quasara.common.hibernate.dbfix.fixes.FixLb32129;
import si.quasara.common.hibernate.dbfix.fixes.FixLb32145;
import si.quasara.common.hibernate.dbfix.fixes.FixLb32149;
import si.quasara.common.util.StringUtils;

public class FixUtils {

	/**
	 * Messages from this class are logged under the HibernateUtils category.
	 */
	private static final Logger LOG = Logger.getLogger(HibernateUtils.class);

	/**
	 * Returns performFixes' result: true once all fixes ran and were committed, false when a
	 * Hibernate, SQL or IO error stopped them.
	 */
	public static boolean loadFixes() {

		// List order is execution order, and it is not sorted by code: FixLb31575 runs before
		// FixLb31561, and FixLb31973 before FixLb31958. A new fix goes here with a code no other
		// fix uses.
		List<Fix> fixes = new ArrayList<>();

		fixes.add(new FixLb23753());
		fixes.add(new FixLb29221());
		fixes.add(new FixLb29278());
		fixes.add(new FixLb29286());
		fixes.add(new FixLb29343());
		fixes.add(new FixLb29345());
		fixes.add(new FixLb29346());
		fixes.add(new FixLb29353());
		fixes.add(new FixLb29390());
		fixes.add(new FixLb29429());
		fixes.add(new FixLb29439());
		fixes.add(new FixLb29494());
		fixes.add(new FixLb29583());
		fixes.add(new FixLb29618());
		fixes.add(new FixLb29702());
		fixes.add(new FixLb29708());
		fixes.add(new FixLb29742());
		fixes.add(new FixLb29791());
		fixes.add(new FixLb30217());
		fixes.add(new FixLb30740());
		fixes.add(new FixLb30758());
		fixes.add(new FixLb30773());
		fixes.add(new FixLb30794());
		fixes.add(new FixLb30839());
		fixes.add(new FixLb30892());
		fixes.add(new FixLb30900());
		fixes.add(new FixLb30957());
		fixes.add(new FixLb31085());
		fixes.add(new FixLb31091());
		fixes.add(new FixLb31147());
		fixes.add(new FixLb31172());
		fixes.add(new FixLb31183());
		fixes.add(new FixLb31408());
		fixes.add(new FixLb31428());
		fixes.add(new FixLb31438());
		fixes.add(new FixLb31501());
		fixes.add(new FixLb31557());
		fixes.add(new FixLb31575());
		fixes.add(new FixLb31561());
		fixes.add(new FixLb31859());
		fixes.add(new FixLb31892());
		fixes.add(new FixLb31942());
		fixes.add(new FixLb31973());
		fixes.add(new FixLb31958());
		fixes.add(new FixLb31991());
		fixes.add(new FixLb31985());
		fixes.add(new FixLb31996());
		fixes.add(new FixLb32002());
		fixes.add(new FixLb32013());
		fixes.add(new FixLb32129());
		fixes.add(new FixLb32145());
		fixes.add(new FixLb32149());

		return performFixes(fixes);
	}

	/**
	 * Logs and returns false on HibernateException, SQLException or IOException. Any other runtime
	 * exception, including the one from the duplicate-code check, reaches the caller after the
	 * finally block has run.
	 */
	public static boolean performFixes(List<Fix> fixes) {
		LOG.info("Loading database fixes...");
		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtils.createSession();
			// One transaction is begun before the setup and every fix, and it is committed only
			// after the loop.
			tx = session.beginTransaction();

			// load fixes
			try {
				Connection conn = session.connection();

				LOG.info("Adding aggr_concat function");
				// Created before the loop, so any fix can use it.
				FixConcatFunction.createAggrConcatFunction(conn);

				// Runs before any fix. A duplicate throws a RuntimeException that none of the
				// catches below handle, so no fix in the list executes.
				checkForDuplicateFixCodes(fixes);

				for (Fix fix : fixes) {
					try {
						// Fixes that are not run-once execute on every call, so their SQL must
						// tolerate being run again.
						if (fix.runOnlyOnce()) {
							// Checks the code against db_info.executed_fixes. performFixes never
							// writes the code there itself; addToAlreadyExecutedFix is the method
							// that does.
							if (!fixExecuted(conn, fix)) {
								fix.performFix(conn);
								LOG.info("Fix " + fix.getUniqueCode() + " executed.");
							} else {
								LOG.info("Fix " + fix.getUniqueCode() + " skipped as already executed.");
							}
						} else {
							fix.performFix(conn);
							LOG.info("Fix " + fix.getUniqueCode() + " executed.");
						}
					} catch (FixSkippedException ignored) {
						LOG.info("Fix " + fix.getUniqueCode() + " skipped due to skipped exception.");
					}
				}

				// Reached only when every fix either finished or threw FixSkippedException.
				tx.commit();

			} catch (HibernateException | SQLException | IOException ex) {
				LOG.error("LoadFixes exception!", ex);

				// propagate error to pass on to program
				return false;
			}

		} finally {
			if (session != null) {
				// The transaction is still active when an exception or early return skipped the
				// commit, and it is rolled back here before the session is closed.
				if (tx != null && tx.isActive()) {
					tx.rollback();
				}

				session.close();
			}
		}

		LOG.info("Finished loading database fixes.");

		return true;
	}

	/**
	 * Throws on the first repeated code: for codes A, B, A it fails at the third entry. It
	 * compares getUniqueCode values, not classes, so two classes returning the same code also
	 * fail.
	 */
	private static void checkForDuplicateFixCodes(List<Fix> fixes) {
		Set<String> codes = new HashSet<>();
		for (Fix fix : fixes) {
			String uniqueCode = fix.getUniqueCode();
			if (codes.contains(uniqueCode)) {
				throw new RuntimeException("Duplicated fix keys " + uniqueCode + ". Copy/paste done wrong :)");
			}

			codes.add(uniqueCode);
		}
	}

	private static boolean fixExecuted(Connection conn, Fix fix) throws SQLException {
		return isFixExecuted(conn, fix.getUniqueCode());
	}

	/**
	 * Queries the database on every call, once for the column check and once to read db_info, so
	 * each run-once fix costs up to two queries.
	 */
	public static boolean isFixExecuted(Connection conn, String fixUniqueCode) throws SQLException {
		Set<String> alreadyExecutedFixes = getAlreadyExecutedFixes(conn);
		return alreadyExecutedFixes.contains(fixUniqueCode);
	}

	/**
	 * Asks information_schema whether public.db_info has an executed_fixes column, so the other
	 * helpers also work on databases where it is absent.
	 */
	public static boolean executedFixesFieldExists(Connection conn) throws SQLException {
		Statement stat = conn.createStatement();
		boolean result;
		try {
			ResultSet resultSet = stat.executeQuery(
					"SELECT EXISTS (" +
							"SELECT 1 " +
							"FROM information_schema.columns " +
							"WHERE table_schema='public' " +
							"AND table_name='db_info' " +
							"AND column_name='executed_fixes'" +
							");"
			);
			// SELECT EXISTS always yields exactly one boolean row, so next() is not checked.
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
	 * Returns an empty set when the column is missing, db_info has no row, or the value is null; a
	 * null value is parsed as an empty string. Only one row is read, because of LIMIT 1.
	 */
	public static Set<String> getAlreadyExecutedFixes(Connection conn) throws SQLException {
		Set<String> alreadyExecutedFixes = new HashSet<>();
		if(executedFixesFieldExists(conn)) {
			try (Statement stat = conn.createStatement();
					ResultSet rs = stat.executeQuery("SELECT executed_fixes FROM db_info LIMIT 1;")) {
				if (rs.next()) {
					String fixesString = rs.getString(1);
					Set<String> fixes = StringUtils.fromCsvLine(fixesString == null ? "" : fixesString, ",");
					alreadyExecutedFixes.addAll(fixes);
				}
			}
		}
		return alreadyExecutedFixes;
	}
	
	/**
	 * Does nothing when the column is missing or the code is already recorded. Otherwise it
	 * rewrites the whole column with the existing codes plus this one.
	 */
	public static void addToAlreadyExecutedFix(Connection conn, String uniqueCode) throws SQLException {
		if(executedFixesFieldExists(conn)) {
			Set<String> alreadyExecutedFixes = getAlreadyExecutedFixes(conn);
			if (!alreadyExecutedFixes.contains(uniqueCode)) {
				alreadyExecutedFixes.add(uniqueCode);
				// The codes come from a HashSet, so they are written in hash order, not in the
				// order the fixes executed.
				String fixesString = StringUtils.build(alreadyExecutedFixes, ",");
				// The UPDATE has no WHERE clause, so it sets executed_fixes on every row of
				// db_info.
				try (PreparedStatement update = conn.prepareStatement("UPDATE db_info SET executed_fixes=?")) {
					update.setString(1, fixesString);
					update.execute();
				}
			}
		}
	}
}
