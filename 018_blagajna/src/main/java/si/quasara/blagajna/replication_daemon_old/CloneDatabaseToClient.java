/*
 * Rebuilds a client's PostgreSQL database from a master. run gets a dump, either from pg_dump on
 * the master or from a local dump.sql, and psql loads it into a fresh new_<name> database. The
 * current database is then renamed to old_<name> and new_<name> takes the current name. Before
 * loading, run records every sequence's last_value from the client's current database and
 * afterwards sets same-named sequences in the new database to those values. pg_dump and psql find
 * credentials through PGPASSFILE, so run writes that password file before either tool starts. psql
 * also marks the loaded database as a replication slave.
 */
package si.quasara.blagajna.replication_daemon_old;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.DatabaseConstants;

/**
 * Copies the blagajna database onto the client, keeping the client's sequence
 * values, so replication can commence immediately after on the client. Just
 * make sure the user is the blagajna user etc.
 */
public class CloneDatabaseToClient {

	/**
	 * Only the first five arguments are read; fewer arguments end the JVM with -1, and a missing
	 * driver ends it with -2.
	 */
	public static void main(String[] args) {
		CloneDatabaseToClient cloner = new CloneDatabaseToClient();
		if (args.length < 5) {
			System.out.println("Usage: program <master db ip> <master db name> <slave db ip> <slave db name> <slave db id suffix>");
			System.exit(-1);
		}
		try {
			// Loading the driver class registers it with DriverManager, which the jdbc:postgresql
			// connections in run depend on.
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			System.err.println("PostgreSQL JDBC driver not found. Make sure classpath is set correctly");
			System.exit(-2);
		}
		cloner.run(args);
	}

	/**
	 * args must be at the very least <master db ip> <master db name> <slave db
	 * ip> <slave db name> <slave db id suffix>
	 */
	public void run(String[] args) {
		String master_ip, master_name;
		String client_ip, client_name;
		String id_suffix;

		master_ip = args[0];
		master_name = args[1];
		client_ip = args[2];
		client_name = args[3];
		id_suffix = args[4];
		
		// The same credentials serve the JDBC connections and the password file lines below.
		String username = DatabaseConstants.getUsername();
		String password = DatabaseConstants.getPassword();

		// create the ".advantik.passwords" file.
		try {

			// The file sits in the working directory; if it already exists, createNewFile returns
			// false, the throw lands in the empty catch, and pg_dump and psql read whatever that
			// file already holds.
			File f = new File(".advantik.passwords");
			if (!f.createNewFile()) {
				throw new Exception("could not create file");
			}
			FileWriter file = new FileWriter(f);
			// Lines follow the libpq password file format host:port:database:user:password, with *
			// matching any value.
			file.write("*:*:*:" + username + ":" + password + "\n");
			file.write(master_ip + ":*:" + master_name + ":" + username + ":" + password + "\n");
			file.close();
			// libpq ignores a password file that group or others can read, hence mode 600 before
			// either tool uses it.
			Process p = Runtime.getRuntime().exec("/bin/chmod 600 .advantik.passwords");
			p.waitFor();
			p.getErrorStream().close();
			p.getOutputStream().close();
			p.getInputStream().close();
			// deleteOnExit also runs when the JVM ends through System.exit, which the failure
			// paths below use.
			f.deleteOnExit();

		} catch (Exception e) {
		}

		File dump = null;
		// A master name of exactly dump.sql loads that file from the working directory, and no
		// dump is taken from the master.
		if (master_name.equals("dump.sql")) {

			dump = new File("dump.sql");

		} else {

			try {
				// pg_dump connects as admin rather than the configured user, and its output is
				// written to temp.dump.
				dump = pg_dump("/usr/bin/pg_dump -h " + master_ip + " -U admin " + master_name);
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(-1);
			}

		}

		// template1 is the database to connect to when the client database must first be created.
		String tmp_db_uri = "jdbc:postgresql://" + client_ip + "/template1";
		String old_db_uri = "jdbc:postgresql://" + client_ip + "/" + client_name;
		String old_db_uri2 = "jdbc:postgresql://" + client_ip + "/old_" + client_name;
		String new_db_uri = "jdbc:postgresql://" + client_ip + "/new_" + client_name;
		try {

			Connection old_client_db;
			try {
				// Any SQLException here is taken to mean the database is absent: it is created
				// from a template1 session and then reconnected to.
				old_client_db = DriverManager.getConnection(old_db_uri, username, password);

			} catch (SQLException e) {
				// new installation, the database doesn't exist
				old_client_db = DriverManager.getConnection(tmp_db_uri, username, password);
				Statement o_stmt = old_client_db.createStatement();
				o_stmt.execute("create database " + client_name);
				o_stmt.close();
				if (!old_client_db.getAutoCommit())
					old_client_db.commit();
				old_client_db.close();
				old_client_db = DriverManager.getConnection(old_db_uri, username, password);
			}
			Statement o_stmt = old_client_db.createStatement();
			try {
				// Leftovers from an earlier run are dropped, with failures ignored when they don't
				// exist; CREATE and DROP DATABASE cannot run inside a transaction, so these steps
				// come before autocommit is turned off.
				o_stmt.execute("drop database old_" + client_name);
			} catch (SQLException e) {
			}

			try {
				o_stmt.execute("drop database new_" + client_name);
			} catch (SQLException e) {
			}

			o_stmt.execute("create database new_" + client_name);
			old_client_db.setAutoCommit(false);

			Connection new_client_db = DriverManager.getConnection(new_db_uri, username, password);
			new_client_db.setAutoCommit(false);

			// process the new database - remember sequence ids, load dump, set
			// sequence ids, commit of new db

			HashMap<String, Long> relMap = new HashMap<String, Long>();
			// Each sequence name (relkind 'S') is read, then its last_value, into relMap; for
			// example, a sequence at 1500 here is set to 1500 in the new database, so its next
			// nextval gives 1501.
			ResultSet seqResult = o_stmt.executeQuery("select relname from pg_class where relkind='S'");

			while (seqResult.next()) {
				// A second Statement is needed because running another query on o_stmt would close
				// seqResult mid-iteration.
				Statement seq_stmt = old_client_db.createStatement();
				ResultSet seqValResult = seq_stmt.executeQuery("select last_value from " + seqResult.getString("relname"));
				seqValResult.next();
				relMap.put(seqResult.getString("relname"), seqValResult.getLong("last_value"));
				seq_stmt.close();
			}
			o_stmt.close();
			new_client_db.close();
			// psql ends the JVM on any failure, so reaching the next line means the dump was
			// loaded and committed.
			psql("/usr/bin/psql -h " + client_ip + " -U admin new_" + client_name, dump, id_suffix);
			new_client_db = DriverManager.getConnection(new_db_uri, username, password);
			new_client_db.setAutoCommit(false);
			Statement new_seq = new_client_db.createStatement();
			seqResult = new_seq.executeQuery("select relname from pg_class where relkind='S'");
			Statement new_stmt = new_client_db.createStatement();
			// Only sequences present in both databases are reset; sequences new in the dump keep
			// the dump's values.
			while (seqResult.next()) {
				String seqName = seqResult.getString("relname");
				if (relMap.containsKey(seqName)) {
					new_stmt.execute("select pg_catalog.setval('" + seqName + "'::regclass, " + relMap.get(seqName).toString() + ", true)");
				}
			}
			// close the old database, should wait to disconnect other users...
			old_client_db.close();
			try {
				Thread.sleep(100l);
			} catch (Exception e) {
			}
			// commit the new database, rename current to old_, rename new_ to current
			new_client_db.commit();
			new_client_db.setAutoCommit(true); // needed for rename
			// PostgreSQL will not rename the database a session is connected to, so the current
			// database is renamed from the new_ connection, and new_ is renamed afterwards from an
			// old_ connection.
			new_client_db.createStatement().execute("alter database " + client_name + " rename to old_" + client_name);
			new_client_db.close();

			old_client_db = DriverManager.getConnection(old_db_uri2, username, password);
			old_client_db.createStatement().execute("alter database new_" + client_name + " rename to " + client_name);
			if (!old_client_db.getAutoCommit())
				old_client_db.commit();
			old_client_db.close();

		} catch (SQLException e) {
			// Any SQL failure in the steps above ends the JVM with exit code 1.
			e.printStackTrace();
			System.exit(1);
		}

	} // run

	// import the database to the client
	// we need the external process
	public void psql(String cmd, File inputFile, String id_suffix) {
		System.err.println("import starting...");
		System.err.println(cmd);
		// The command is split on single spaces with no quoting, so each token becomes one
		// argument.
		ProcessBuilder processBuilder = new ProcessBuilder(cmd.split(" "));
		Map<String, String> env = processBuilder.environment();
		// psql reads its password from the file that run wrote.
		env.put("PGPASSFILE", ".advantik.passwords");
		try {
			// psql's stdout goes straight to this console; only stderr is read here.
			processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			Process process = processBuilder.start();

			BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), "utf-8"));

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), "utf-8"));

			// ready() is true only when stderr already has buffered data, so this drains what psql
			// has printed so far without blocking; a line starting with ERROR aborts the import.
			while (errorReader.ready()) {
				String errline = errorReader.readLine();
				System.err.println(errline);
				if (errline.startsWith("ERROR"))
					throw new IOException(errline);
			}

			// this disables autocommit mode, so that we can ensure that:
			// 1) we will succeed completely or
			// 2) we will fail all

			writer.write("\\set AUTOCOMMIT off;\n");
			// With ON_ERROR_STOP set, the first failing statement makes psql quit with a non-zero
			// status, which is checked after all input is sent.
			writer.write("BEGIN;\n");
			writer.write("\\set ON_ERROR_STOP on\n");

			// The size is counted in bytes while pos counts chars read, so with multibyte text the
			// percentage runs behind.
			long inputFileSize = inputFile.length();
			BufferedReader inputReader = new BufferedReader(new FileReader(inputFile));
			int blocksize = 8192;
			char[] block = new char[blocksize];
			int bytes = 0;
			int pos = 0;
			int lastpercent = 0;
			System.err.println("file length = " + String.valueOf(inputFileSize / 1024) + "kB");
			while ((bytes = inputReader.read(block, 0, blocksize)) > -1) {
				pos += bytes;
				writer.write(block, 0, bytes);

				// lastpercent moves only once the ratio gains at least one whole point: with
				// 10,000,000 bytes and pos at 512,000 the ratio is 5.12, so lastpercent becomes 5.
				if (((float) pos / inputFileSize) * 100 >= lastpercent + 1) {
					lastpercent = (int) (((float) pos / inputFileSize) * 100);
				}
				System.err.print("\r" + String.valueOf(pos / 1024) + " of " + String.valueOf(inputFileSize / 1024) + " kbytes, "
						+ String.valueOf(lastpercent) + "%");

				while (errorReader.ready()) {
					String errline = errorReader.readLine();
					System.err.println(errline);
					if (errline.startsWith("ERROR")) {
						System.err.println(errline);
						throw new IOException(errline);
					}
				}

			}
			// After the dump, the local replication logs are emptied and db_info marks this
			// database as a slave with the given id_suffix, spliced in unquoted, all inside the
			// same transaction.
			writer.write("truncate local_replication_log, local_replication_log_keys;\n");
			writer.write("update db_info set id_suffix = " + id_suffix + ", replication_master = 'f', replication_slave = 't';\n");
			writer.write("analyze;\n");
			writer.write("COMMIT;\n");
			writer.write("\\q\n");
			// Closing stdin gives psql end of input after the quit command.
			writer.close();
			System.err.println();
			while (errorReader.ready()) {
				String errline = errorReader.readLine();
				System.err.println(errline);
				if (errline.startsWith("ERROR")) {
					System.err.println(errline);
					throw new IOException(errline);
				}
			}
			errorReader.close();
			// waitFor blocks until psql ends; any non-zero status becomes an IOException, and the
			// JVM exits with -1.
			if (process.waitFor() != 0) {
				throw new IOException("Non-zero exit value: " + String.valueOf(process.exitValue()));
			}

			System.err.println("import done...");
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	// export the database from the master
	// returns a file that's then passed to psql() for reading
	public File pg_dump(String cmd) throws IOException {
		BufferedWriter dumpFileWriter = null;

		// we need to read pg_dump's stdout and write it to temp.dump
		try {
			// temp.dump in the working directory is overwritten on each call.
			dumpFileWriter = new BufferedWriter(new FileWriter("temp.dump"));
			System.err.println("dump starting...");
			System.err.println(cmd);

			char[] cbuf = new char[8192];
			int bytes;
			ProcessBuilder processBuilder = new ProcessBuilder(cmd.split(" "));
			Map<String, String> env = processBuilder.environment();
			env.put("PGPASSFILE", ".advantik.passwords");
			Process process = processBuilder.start();

			// stdout is decoded as UTF-8 and written through FileWriter, which uses the platform
			// default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
			BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), "utf-8"));

			while (true) {
				bytes = reader.read(cbuf, 0, 8192);
				if (bytes < 0) {
					break;
				}
				dumpFileWriter.write(cbuf, 0, bytes);
				// ERROR lines are thrown and caught right here, so they are only printed; the dump
				// carries on, and the exit status decides success.
				while (errorReader.ready()) {
					try {
						String line = errorReader.readLine();
						if (line.indexOf("ERROR") == 0) {
							throw new IOException(line);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

			try {
				if (process.waitFor() != 0) {
					throw new IOException("Dump returned an error!");
				} else {
					System.err.println("Dump finished.");
				}
				// Closing here flushes the file before it is returned; the second close in finally
				// has no effect on a closed BufferedWriter.
				dumpFileWriter.close();
				return new File("temp.dump");

			} catch (IllegalThreadStateException e) {
				e.printStackTrace();
				System.out.println("The pg_dump hasn't terminated and read() returned -1");
				return null;
			}

		} catch (IOException e) {
			// IOException and other exceptions both end the JVM with -1, so callers see either a
			// returned File or null from the IllegalThreadStateException branch.
			e.printStackTrace();
			System.exit(-1);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("errors in : " + e.getMessage());
			System.exit(-1);

		} finally {
			if (dumpFileWriter != null)
				dumpFileWriter.close();
		}
		return null;
	}

}
