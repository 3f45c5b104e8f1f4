/*
 * Applies Java-implemented database fixes inside one Hibernate transaction: it adds the
 * aggr_concat function through FixConcatFunction, then runs a fixed, ordered list of fixes and
 * skips run-once fixes whose code is already recorded. Recorded codes are kept as one
 * comma-separated string in the executed_fixes column of db_info. getAlreadyExecutedFixes reads
 * that string, and addToAlreadyExecutedFix, which AbstractFix.performFix calls after each fix,
 * rewrites it. Both first check that the column exists.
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
import si.quasara.common.hibernate.dbfix.fixes.FixRevokeOldDbCredentials;
import si.quasara.common.util.StringUtils;

public class FixUtils {

	/**
	 * Logs under the HibernateUtils category rather than a FixUtils one.
	 */
	private static final Logger LOG = Logger.getLogger(HibernateUtils.class);

	/**
	 * Naredi fixe na bazi.
	 */
	public static void loadFixes() {
		LOG.info("Loading database fixes...");
		// Declared outside the try so the finally block can roll back and close what was opened;
		// if createSession throws, session stays null and cleanup is skipped.
		Session session = null;
		Transaction tx = null;
		try {
			session = HibernateUtils.createSession();
			tx = session.beginTransaction();
			try {
				// The helper function, every fix and the executed-fix bookkeeping all use this one
				// connection, so they share the transaction begun above.
				Connection conn = session.connection();
				// Dodajanje pomozne funkcije v postgres
				LOG.info("Adding aggr_concat function");
				FixConcatFunction.createAggrConcatFunction(conn);

				// List order is execution order, and some fixes rely on earlier ones, so moving
				// entries can change the outcome.
				List<Fix> fixes = new ArrayList<Fix>();
				fixes.add(new FixLb23629());
				fixes.add(new FixLb21741());
				fixes.add(new FixLb21697()); // OVO JE PRED FIX 21877 !!!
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
				// A repeated code throws a RuntimeException that none of the catch blocks handle,
				// so no fix runs and the exception leaves loadFixes after the finally block.
				checkForDuplicateFixCodes(fixes);

				for (Fix fix : fixes) {
					if (fix.runOnlyOnce()) {
						// fixExecuted re-reads db_info for each fix, so codes recorded earlier in
						// the same run are seen.
						if (!fixExecuted(conn, fix)) {
							fix.performFix(conn);
						} else {
							LOG.info("Fix " + fix.getUniqueCode() + " skipped as already executed.");
						}
					} else {
						// These fixes run on every call; one based on AbstractFix still records
						// its code, which does not stop it from running again.
						fix.performFix(conn);
					}
				}
				// Reached only when every fix finished without throwing, so the schema changes and
				// recorded codes become permanent together.
				tx.commit();

			} catch (HibernateException ex) {
				// Errors are logged, not rethrown, so loadFixes returns normally and the
				// uncommitted transaction is rolled back in finally.
				LOG.error("LoadFixes exception!", ex);
			} catch (SQLException ex) {
				LOG.error("LoadFixes exception!", ex);
			} catch (IOException ex) {
				LOG.error("LoadFixes exception!", ex);
			}
		} finally {
			if (session != null) {
				// After a successful commit the transaction is no longer active, so this rollback
				// only discards a run that stopped early.
				if (tx != null && tx.isActive()) {
					tx.rollback();
				}
				session.close();
			}
		}
		LOG.info("Finished loading database fixes.");
	}

	/**
	 * The first code seen a second time triggers the exception.
	 */
	private static void checkForDuplicateFixCodes(List<Fix> fixes) {
		Set<String> codes = new HashSet<String>();
		for (Fix fix : fixes) {
			String uniqueCode = fix.getUniqueCode();
			if (codes.contains(uniqueCode)) {
				throw new RuntimeException("Duplicated fix keys " + uniqueCode + ". Copy/paste done wrong :)");
			}
			codes.add(uniqueCode);
		}
    }

	/**
	 * Preveri ali je fix ze bil narejen.
	 */
	private static boolean fixExecuted(Connection conn, Fix fix) throws SQLException {
		// Queries the column check and db_info again on each call instead of caching.
		Set<String> alreadyExecutedFixes = getAlreadyExecutedFixes(conn);
		return alreadyExecutedFixes.contains(fix.getUniqueCode());
	}

    /**
     * Preveri ali obstaja polje, ki hrani vrednosti izvrsenih FIX-ov.
     */
    public static boolean executedFixesFieldExists(Connection conn) throws SQLException {
        boolean result;
        Statement stat = conn.createStatement();
        try {
            // EXISTS always returns exactly one boolean row, so next() is not checked before
            // reading it.
            ResultSet resultSet = stat
                    .executeQuery("SELECT EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema='public' AND table_name='db_info' AND column_name='executed_fixes');");
            resultSet.next();
            result = resultSet.getBoolean(1);
        } catch (PSQLException e) {
            // Any PostgreSQL error from the check is treated as the column being absent, so
            // callers skip the bookkeeping instead of failing.
            result = false;
        } finally {
            stat.close();
        }
        return result;
    }

	/**
	 * Pridobi mnozico kod izvrsenih FIX-ov.
	 */
	public static Set<String> getAlreadyExecutedFixes(Connection conn) throws SQLException {
		Set<String> alreadyExecutedFixes = new HashSet<String>();
		// Without the column the set is empty, so every run-once fix counts as not yet executed.
		if (executedFixesFieldExists(conn)) {
			Statement stat = conn.createStatement();
			try {
				ResultSet rs = stat.executeQuery("SELECT executed_fixes FROM db_info LIMIT 1;");
				// Only the first row of db_info is read; with no rows the set stays empty.
				if (rs.next()) {
					String fixesString = rs.getString(1);
					// A null column value is replaced by an empty string, so fromCsvLine never
					// receives null.
					Set<String> fixes = StringUtils.fromCsvLine(fixesString == null ? "" : fixesString, ",");
					alreadyExecutedFixes.addAll(fixes);
				}
			} finally {
				stat.close();
			}
		}
		return alreadyExecutedFixes;
	}

	/**
	 * Doda kodo fixa v polje izvrsenih fixov.
	 */
	public static void addToAlreadyExecutedFix(Connection conn, String uniqueCode) throws SQLException {
		// With the column missing nothing is recorded, so run-once fixes run again on the next
		// call.
		if (executedFixesFieldExists(conn)) {
			Set<String> alreadyExecutedFixes = getAlreadyExecutedFixes(conn);
			alreadyExecutedFixes.add(uniqueCode);
			// The string is rebuilt from a HashSet, so stored order need not match execution
			// order, and re-adding an existing code adds no duplicate.
			String fixesString = StringUtils.build(alreadyExecutedFixes, ",");
			// With no WHERE clause every db_info row receives the same string, while reads use
			// only the first row; an empty table leaves the code unrecorded.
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
