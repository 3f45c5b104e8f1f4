/*
 * Runs a command-line survey over customer database servers. It reads each customer workstation's
 * service address from a central database, lists the advantik databases on each of those hosts,
 * and logs the invoice_lines row count of each one. Host lookups and per-database counts run as
 * tasks on one shared thread pool. Failures are logged per host or per database, so one
 * unreachable server does not stop the rest.
 */
package si.quasara.blagajna.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.common.util.StringUtils;

public class QuasaraCustomerDatabaseManager {
	
	private static final Logger LOG = Logger.getLogger(QuasaraCustomerDatabaseManager.class);
	

	public static void main(String[] args) {
		runQueryOnAllCustomerDatabases();
	}
	
	public static void runQueryOnAllCustomerDatabases() {
		// One pool of 100 threads serves both the host tasks and the database tasks they submit.
		ExecutorService executorService = Executors.newFixedThreadPool(100);
		List<Future<?>> hostFutures = new ArrayList<Future<?>>();
		for (final CustomerDatabase customerDatabase : getAllDatabaseIps()) {
			hostFutures.add(executorService.submit(new Runnable() {
				@Override
				public void run() {
					try {
						List<String> advantikDatabaseNames = getAdvantikDatabaseNames(customerDatabase.getIp(), 5432);
						for (final String advantikDatabaseName : advantikDatabaseNames) {
							// Per-database tasks go to the same pool; their futures are not kept,
							// so their results appear only in the log.
							executorService.submit(new Callable<Object>() {
								@Override
								public Object call() throws Exception {
									Connection conn;
									try {
										conn = DriverManager.getConnection("jdbc:postgresql://" + customerDatabase.getIp() + "/" + advantikDatabaseName, AdvantikDatabaseUtils.getUsername(), AdvantikDatabaseUtils.getPassword());
									} catch (SQLException e) {
										LOG.warn("Could not connect to " + customerDatabase.getIp() + "/" + advantikDatabaseName, e);
										// A database that refuses the connection is logged and
										// skipped.
										return null;
									}
									try {
										ResultSet rset = conn.createStatement().executeQuery("SELECT count(*) FROM invoice_lines");
										if (rset.next()) {
											LOG.info(customerDatabase.getIp() + "/" + advantikDatabaseName + ": number of invoice_lines = " + rset.getInt(1));
										}
									} catch (SQLException e) {
										LOG.warn("Could not count invoice_lines in " + customerDatabase.getIp() + "/" + advantikDatabaseName, e);
									} finally {
										// Closed in finally, so the connection is released whether
										// the count succeeded or failed.
										conn.close();
									}
									return null;
								}
							});
						}
					} catch (SQLException e) {
						LOG.warn("Could not get database names from " + customerDatabase.getIp() + ": " + e);
					}
				}
			}));
		}
		// Every per-database task is queued once its host task has finished, so the pool can
		// then be shut down and still run the queued tasks.
		for (Future<?> hostFuture : hostFutures) {
			try {
				hostFuture.get();
			} catch (ExecutionException e) {
				LOG.warn("Host task failed: " + e.getCause());
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops waiting; the pool is still shut down
				// below.
				Thread.currentThread().interrupt();
				break;
			}
		}
		// shutdown lets the queued database tasks finish but returns at once, so this method does
		// not wait for the counts.
		executorService.shutdown();
	}
	
	/**
	 * Returns one entry per workstation with a non-empty service address, ordered by customer
	 * party name. The first column is the party name joined with the names of its related parties,
	 * the second is the workstation name and the third is the address. Any SQL error is rethrown
	 * as a RuntimeException.
	 */
	public static List<CustomerDatabase> getAllDatabaseIps() {
		List<CustomerDatabase> list = new ArrayList<CustomerDatabase>();
		try {
			Connection conn = DriverManager.getConnection(System.getProperty("quasara.customerDatabases.url", "jdbc:postgresql://192.168.57.1/advantik_quasara"), AdvantikDatabaseUtils.getUsername(), AdvantikDatabaseUtils.getPassword());
			try {
				ResultSet rset = conn.createStatement().executeQuery(
					"SELECT p.name || ' - ' ||\n" +
					"    (SELECT aggr_concat(DISTINCT pp.name)\n" +
					"    FROM parties pp \n" +
					"    JOIN party_relationships pr ON pp.id = pr.supplier_party_id AND pr.type_id = 3000\n" +
					"    WHERE pr.client_party_id = p.id), cw.name, cw.service_ip_address\n" +
					"FROM customer_workstations cw\n" +
					"JOIN party_roles pr ON pr.id = cw.quasara_customer_id\n" +
					"JOIN parties p ON p.id = pr.party_id\n" +
					"WHERE cw.service_ip_address IS NOT NULL AND cw.service_ip_address != ''\n" +
					"ORDER BY p.name");
				while (rset.next()) {
					list.add(new CustomerDatabase(rset.getString(1), rset.getString(2), rset.getString(3)));
				}
				return list;
			} finally {
				conn.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static List<String> getAdvantikDatabaseNames(String databaseHost, int databasePort) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:postgresql://" + databaseHost + "/postgres", AdvantikDatabaseUtils.getUsername(), AdvantikDatabaseUtils.getPassword());
		try {
			// Lists in name order every database on the host whose name matches LIKE 'advantik_%',
			// by querying pg_database through the postgres database.
			ResultSet rset = conn.createStatement().executeQuery("SELECT datname FROM pg_database WHERE datname LIKE 'advantik_%' ORDER BY datname");
			List<String> databaseNames = new ArrayList<String>();
			while (rset.next()) {
				String databaseName = rset.getString(1);
				databaseNames.add(databaseName);
			}
			return databaseNames;
		} finally {
			conn.close();
		}
	}
	
	/**
	 * One row of the central query; the constructor turns nulls into empty strings, so matches and
	 * toString never meet a null field.
	 */
	public static class CustomerDatabase {
		
		private CustomerDatabase(String partyName, String comment, String ip) {
			this.partyName = StringUtils.emptyIfNull(partyName);
			this.comment = StringUtils.emptyIfNull(comment);
			this.ip = StringUtils.emptyIfNull(ip);
		}
		
		public String partyName;
		
		public String comment;
		
		public String ip;
		
		public String getPartyName() {
			return partyName;
		}
		
		public String getComment() {
			return comment;
		}

		public String getIp() {
			return ip;
		}
		
		/**
		 * Case-insensitive substring search over name, comment and address; e.g. "MAIN" matches a
		 * comment "main desk".
		 */
		public boolean matches(String searchString) {
			searchString = searchString.toLowerCase();
			return 
				partyName.toLowerCase().contains(searchString) || 
				comment.toLowerCase().contains(searchString) || 
				ip.toLowerCase().contains(searchString);
		}
		
		@Override
		public String toString() {
			return partyName + " (" + ip + ")";
		}
		
	}
	
}
