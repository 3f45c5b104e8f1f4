package si.quasara.blagajna.replication_daemon;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import si.quasara.common.util.FileUtils;

public abstract class ReplicationDaemon {

	private static final Logger LOG;

	static {
		// The user dir is added to system properties before the logger is fetched. log4j
		// configures itself on first use, so keep this call ahead of getLogger.
		FileUtils.addAdvantikUserDirToSystemProperties();
		LOG = Logger.getLogger(ReplicationDaemon.class);
	}
	protected boolean shutdown = false;
	private String dsn;

	/**
	 * Opens a connection only to initialize the schema info, and closes it even if initialization
	 * throws. SQLException reaches the caller, but a missing driver ends the process with exit
	 * code -2.
	 */
	public ReplicationDaemon(String dsn) throws SQLException {

		Connection conn = null;
		this.dsn = dsn;

		try {
			conn = ReplicationUtils.getReplicationConnection(dsn);
			SchemaInfo info = createSchemaInfo();
			info.initialize(conn);
		} catch (ClassNotFoundException e) {

			LOG.error("PostgreSQL JDBC driver not found. " +
					"Make sure classpath is set correctly.");
			System.exit(-2);
		} finally {

			if (conn != null) {
				conn.close();
			}
		}
	}

	protected abstract SchemaInfo createSchemaInfo();

	/**
	 * Accepts "S" or "S:R:M". S and M are seconds and are stored as milliseconds; R is stored
	 * unchanged. "30:5:60" gives 30000, 5 and 60000. An empty argument (no -t) or any other part
	 * count keeps all Timeouts defaults.
	 */
	public static Timeouts getTimeouts(String timeoutsArg) {
		Timeouts timeouts = new Timeouts();

		String[] parts = timeoutsArg.split(":");

		if (parts.length == 1 && !parts[0].isEmpty()) { // default

			timeouts.setDefaultTimeout(Integer.parseInt(parts[0]) * 1000);
		} else if (parts.length == 3) {

			timeouts.setDefaultTimeout(Integer.parseInt(parts[0]) * 1000);
			timeouts.setTimeoutPerRow(Integer.parseInt(parts[1]));
			timeouts.setMinTransactionTimeout(Integer.parseInt(parts[2]) * 1000);
		}

		LOG.info("Timeouts: default = " + (timeouts.getDefaultTimeout() / 1000) + "sec");

		return timeouts;
	}

	public String getDsn() {
		return dsn;
	}

}
