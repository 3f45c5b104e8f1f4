/*
 * Reads a properties file, takes a lock file, connects to the master PostgreSQL database, then
 * starts a purging master thread, an optional remote control thread and one ReplicationThread per
 * configured client. main loads the configuration and the JDBC driver and creates the lock before
 * init fills the connection settings and the per-client option maps that run reads. run opens the
 * shared master connection, creates the replication log tables if the main one is absent, applies
 * command-line overrides to the per-client maps, and runs the client threads either concurrently
 * or one after another on the calling thread. Each exit inside run deletes the lock file itself,
 * because the shutdown hook that also deletes it is registered only after the clients are started.
 */
package si.quasara.blagajna.replication_daemon_old;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import si.quasara.blagajna.DatabaseConstants;

/**
 * Daemon to replicate between master and clients
 * Configuration is in properties file, command line options tune the run
 */
public class ReplicationDaemon {

  /** Status of remote client */
  static public enum clientStatus {OFFLINE, ONLINE, CONFLICT, INIT, SHUTDOWN}

  public Integer sql_port;
  public String sql_database,
        sql_username,
        sql_password,
        rep_master_ip;
  /**
   * Pause between master log purges in seconds; the master thread multiplies it by 1000 before
   * sleeping.
   */
  public long rep_master_sleep;
  /**
   * Set only when the optional property is present, otherwise it keeps the default 0.
   */
  public long rep_master_garbage_delay;
  /**
   * Each inner map is filled by init with id_suffix, ip, sleep_interval (kept as the raw string),
   * db_name, status and db_connection, and run adds the Thread under "thread".
   */
  public HashMap<Integer, HashMap<String, Object>> rep_clients; //Clients with each a HashMap with their options
  /**
   * 0 means no remote_control_port was configured, and run then starts no remote control thread.
   */
  public int remotePort;
  public boolean debug;
  /** Set to true in ShutdownHandlerThreads to indicate that we should exit */
  public boolean shutdown;
  /** holds temporary states for remote control */
  public HashMap<Integer, Boolean> pauseFlags;

  /**
   * Opened by run with autocommit off and used afterwards by the master thread for purging.
   */
  public Connection master_db;

  public Thread master_thread;
  /** hold the information on which thread is handling which client */
  public HashMap<Integer, Thread> client_threads;
  /** Remote control thread */
  public RemoteControlMain remote_thread;

  /**
   * Every thread started or run by run is added here so the shutdown hook can interrupt it.
   */
  public ArrayList<Thread> threadList;

  // Whether data is pulled from each client
  HashMap<Integer, Boolean> opts_slaves_to_master = new HashMap<Integer, Boolean>();
  // Whether data is pushed to each client
  HashMap<Integer, Boolean> opts_master_to_slaves = new HashMap<Integer, Boolean>();
  // Whether each transaction is committed separately
  HashMap<Integer, Boolean> opts_commits = new HashMap<Integer, Boolean>();

  // Only run with a single specified client
  boolean opts_single_slave;
  /**
   * Set only by --single-slave; the client loops compare it with equals, so it must be non-null
   * whenever opts_single_slave is true.
   */
  Integer opts_single_slave_id_suffix;

  /**
   * Null when transaction_grouping_delay is absent from the configuration.
   */
  Integer opts_transaction_grouping_delay;

  /**
   * When true, run calls each client thread's run() directly, so clients are handled one at a time
   * on the main thread.
   */
  boolean opts_sequential_operation;
  /**
   * Keeps run in an endless pass over all clients after the first one.
   */
  boolean opts_sequential_loop;

  /** Log file */
  PrintWriter logFile;

  /**
   * The log file is opened lazily on the first call whether or not debug is on, and a failed open
   * is retried on the next call. When debug is off nothing is written at all.
   */
  public void log(String x) {
    if (logFile == null) {
      try {
        logFile = new PrintWriter(new FileOutputStream("/var/log/advantik.replication.log", true), true);
      } catch (IOException e) {
        e.printStackTrace();
        System.err.println("Could not open log file /var/log/advantik.replication.log for writing!");
      }
    }

    if (!debug) return;

    if (logFile != null) {
      logFile.write(new Timestamp(System.currentTimeMillis()).toString() + ": " + x + "\n");
      logFile.flush();
    }
    if (debug) {
      System.err.println(x);
    }
  }

  /**
   * The stack trace goes to the log file whenever it is open, even with debug off; the message
   * itself is written only in debug mode.
   */
  public void log(String x, Exception e) {
    if (debug) log(x);
    if (logFile != null) e.printStackTrace(logFile);
  }

  public static void main(String[] args) {
    Properties props = new Properties();
    // The configuration file is read relative to the current working directory.
    try (FileInputStream in = new FileInputStream("advantik.replication.conf")) {
      props.load(in);
    } catch (IOException e) {
      System.err.println("can't read configuration file 'advantik.replication.conf'");
      System.exit(-1);
    }
    
    try {
      Class.forName("org.postgresql.Driver");
    } catch (ClassNotFoundException e) {
      System.err.println("PostgreSQL JDBC driver not found. Make sure classpath is set correctly");
      System.exit(-2);
    }

    // The lock file guards against a second daemon. Exits here do not delete it, since it belongs
    // to another run or could not be created.
    File f = new File("/var/run/advantik.replication.lock");
    if (f.exists()) {
      System.err.println("Lock file /var/run/advantik.replication.lock exists! Is another daemon running?");
      System.exit(-1);
    }
    try {
      // createNewFile catches the case where another process creates the file between the exists
      // check and this call.
      if (!f.createNewFile()) throw new IOException("Lock file already exists!");
      FileWriter lockfile = new FileWriter(f);
      lockfile.write("\n");
      lockfile.close();
    } catch (IOException e) {
      System.err.println("Lock file /var/run/advantik.replication.lock could not be created!");
      System.exit(-1);
    }

    ReplicationDaemon rep = new ReplicationDaemon();
    rep.init(props);
    rep.run(args);
  }

  private void run(String[] args) {
    // Setup master db
    String sql_master_url = "jdbc:postgresql://" + rep_master_ip + ":" + sql_port + "/" + sql_database
    + "?loginTimeout=10";
    try {
      master_db = DriverManager.getConnection(sql_master_url, sql_username, sql_password);
      master_db.setAutoCommit(false);
      // The third argument false makes the setting last for the whole session rather than just
      // this transaction, and the commit makes it stick for this connection.
      master_db.createStatement().execute("select set_config('quasara.replication_thread', 't', 'f')");
      master_db.commit();
    } catch (SQLException e) {
      e.printStackTrace();
      log("Could not connect to master database at " + sql_master_url, e);
      new File("/var/run/advantik.replication.lock").delete();
      System.exit(-3);
    }

    // Ensure logging table exists on master DB
    try {
      Statement stmt = master_db.createStatement();
      // Only the presence of master_replication_log is checked. If it exists, nothing else is
      // created, including the keys table, sequence and indexes.
      ResultSet table_names = stmt.executeQuery("select tablename from pg_tables where tablename = 'master_replication_log'");
      if (!table_names.next()) {
        log("Creating table master_replication_log");
        stmt.execute("create table master_replication_log (\n" +
              "        id bigint primary key,\n" +
              "        id_suffix bigint,\n" +
              "        row_id text,\n" +
              "        \"timestamp\" timestamp,\n" +
              "        status int,\n" +
              "        table_name text)");
        stmt.execute("create table master_replication_log_keys (" +
              "         log_id bigint references master_replication_log(id)" +
              "                on delete cascade on update cascade deferrable," +
              "         column_name text," +
              "         column_value text)");

        stmt.execute("create sequence master_replication_log_id_seq");

        stmt.execute("create index \"master_replication_log_status_idx\" on master_replication_log(status)");
        stmt.execute("create index \"master_replication_log_id_suffix_idx\" on master_replication_log(id_suffix)");
        stmt.execute("create index \"master_replication_log_row_id_idx\" on master_replication_log(row_id)");

        stmt.execute("create index \"master_replication_log_status_id_suffix_idx\" " +
              "on master_replication_log(status,id_suffix,row_id);");
        stmt.execute("create index \"master_replication_log_keys_log_id_idx\" " +
              "on master_replication_log_keys(log_id);");

        // With autocommit off, all the tables, the sequence and the indexes become visible
        // together in this single commit.
        master_db.commit();
      }
    } catch (SQLException e) {
      e.printStackTrace();
      log("Could not select from master_replication_log table at " + sql_master_url, e);
      new File("/var/run/advantik.replication.lock").delete();
      System.exit(-3);
    }

    threadList = new ArrayList<>();

    // The remote control thread binds its port here. A bind failure usually means another daemon
    // holds the port.
    if (remotePort != 0) {
      try {
        remote_thread = new RemoteControlMain(this, remotePort);
      } catch (Exception e) {
        log("Could not bind? Another daemon already running?", e);
        new File("/var/run/advantik.replication.lock").delete();
        System.exit(-3);
      }
      remote_thread.start();
      threadList.add(remote_thread);
    }

    // Master thread periodically purges the master replication log
    ReplicationMasterThread master_thread_obj = new ReplicationMasterThread(this);
    master_thread = new Thread(master_thread_obj);
    master_thread.start();
    threadList.add(master_thread);

    // Parse command line options
    for (int i = 0; i < args.length; i++) {
      // The --no-* switches override the per-client values init read from the properties, for
      // every configured client.
      if (args[i].equals("--no-slaves-to-master")) {
        for (Integer idSuffix : rep_clients.keySet()) {
          opts_slaves_to_master.put(idSuffix, false);
        }
      } else if (args[i].equals("--no-master-to-slaves")) {
        for (Integer idSuffix : rep_clients.keySet()) {
          opts_master_to_slaves.put(idSuffix, false);
        }
      } else if (args[i].equals("--no-commits")) {
        for (Integer idSuffix : rep_clients.keySet()) {
          opts_commits.put(idSuffix, false);
        }
      } else if (args[i].equals("--sequential")) {
        opts_sequential_operation = true;
      } else if (args[i].equals("--sequential-loop")) {
        opts_sequential_operation = true;
        opts_sequential_loop = true;
      } else if (args[i].equals("--single-slave")) {
        opts_single_slave = true;
        try {
          // The id is taken from the next argument. A missing argument
          // (ArrayIndexOutOfBoundsException) and a non-numeric one (NumberFormatException) are
          // both RuntimeExceptions and lead to the same exit.
          opts_single_slave_id_suffix = Integer.valueOf(args[++i]);
        } catch (RuntimeException e) {
          System.out.println("--single-slave needs a numeric id_suffix");
          new File("/var/run/advantik.replication.lock").delete();
          System.exit(-1);
        }
        // Single-client runs always work sequentially.
        opts_sequential_operation = true;
      } else {
        if (!args[i].equals("--help")) System.out.println("unknown parameter: " + args[i]);
        System.out.println("\n\n" +
              "Usage:\n" +
              "advantik_replication_master.sh\n" +
              "--no-commits               commit only entire run, not each transaction\n" +
              "--no-slaves-to-master      do not pull data from clients\n" +
              "--no-master-to-slaves      do not push data to clients\n" +
              "--sequential               do not spawn threads, work sequentially\n" +
              "--sequential-loop          do not spawn threads, work sequentially, forever\n" +
              "--single-slave <id_suffix> only make a run with specified client\n" +
              "--help                     this help");
        // The shutdown hook is not registered yet, so the lock file has to be deleted by hand
        // before exiting.
        log("Deleting lock file...");
        File f = new File("/var/run/advantik.replication.lock");
        f.delete();
        System.exit(-1);
      }
    }

    try {
      for (Integer client : rep_clients.keySet()) {
        // With --single-slave, every other client is skipped.
        if (opts_single_slave && !opts_single_slave_id_suffix.equals(client)) continue;
        Thread client_thread = new Thread(new ReplicationThread(this, client));
        HashMap<String, Object> settings = rep_clients.get(client);
        settings.put("thread", client_thread);
        rep_clients.put(client, settings);
        // Calling run() blocks until that client's pass finishes, whereas start() returns at once.
        if (opts_sequential_operation) client_thread.run();
        else client_thread.start();
        threadList.add(client_thread);
      }

      // Registered only after all first-pass client threads have been started or run.
      Runtime.getRuntime().addShutdownHook(new ShutdownHandlerThreads(this));

      // && binds tighter than ||, so this reads (sequential and not looping) or single-slave. For
      // example, --sequential-loop together with --single-slave 3 sets shutdown and still enters
      // the loop below.
      if (opts_sequential_operation && !opts_sequential_loop || opts_single_slave) shutdown = true;
      // Nothing in the loop resets the flag, so it repeats until an exception occurs. It runs each
      // matching client synchronously, with a 100 ms pause after each one.
      while (opts_sequential_loop) {
        for (Integer client : rep_clients.keySet()) {
          if (opts_single_slave && !opts_single_slave_id_suffix.equals(client)) continue;
          Thread client_thread = new Thread(new ReplicationThread(this, client));
          HashMap<String, Object> settings = rep_clients.get(client);
          settings.put("thread", client_thread);
          rep_clients.put(client, settings);
          client_thread.run();
          Thread.sleep(100);
        }
      }
    } catch (Exception e) {
      log("Error in main thread", e);
    }
  }

  // Setup initial config
  public void init(Properties props) {
    // Boolean.valueOf gives false for a missing key or any value other than "true" in any case.
    debug = Boolean.valueOf(props.getProperty("debug"));

    if (props.getProperty("remote_control_port") == null) {
      remotePort = 0;
    } else {
      remotePort = Integer.valueOf(props.getProperty("remote_control_port"));
    }

    // sql_port and rep_master_sleep have no defaults. A missing key makes Integer.valueOf throw
    // NumberFormatException, and init fails.
    sql_port = Integer.valueOf(props.getProperty("sql_port"));
    sql_database = props.getProperty("sql_database");
    sql_username = DatabaseConstants.getUsername();
    sql_password = DatabaseConstants.getPassword();

    rep_master_ip = props.getProperty("rep_master_ip");
    rep_master_sleep = Integer.valueOf(props.getProperty("rep_master_sleep"));
    if (props.containsKey("rep_master_garbage_delay"))
      rep_master_garbage_delay = Integer.valueOf(props.getProperty("rep_master_garbage_delay"));

    if (props.containsKey("transaction_grouping_delay")) {
      opts_transaction_grouping_delay = Integer.valueOf(props.getProperty("transaction_grouping_delay"));
    } else opts_transaction_grouping_delay = null;

    rep_clients = new HashMap<>();
    pauseFlags = new HashMap<>();
    // Entries are separated by commas with optional whitespace. Each entry is id/ip/sleep[/db], so
    // "5/hostA/30" gives id 5 with sleep "30" and the default database. An entry with fewer than
    // three parts throws ArrayIndexOutOfBoundsException.
    for(String client : props.getProperty("rep_clients").split(",\\s*")) {
      String[] clientParms = client.split("/");
      // id_suffix,   ip address,    sleep interval,     db name
      Integer idSuffix = Integer.valueOf(clientParms[0]);
      String  ip = clientParms[1];
      String sleepInterval = clientParms[2];
      String dbName = sql_database;
      if (clientParms.length >= 4) dbName = clientParms[3];

      HashMap<String, Object> clientParmMap = new HashMap<>();
      clientParmMap.put("id_suffix", idSuffix);
      clientParmMap.put("ip", ip);
      clientParmMap.put("sleep_interval", sleepInterval);
      clientParmMap.put("db_name", dbName);
      clientParmMap.put("status", clientStatus.INIT);
      clientParmMap.put("db_connection", false);

      // A repeated id replaces the earlier entry and its options.
      rep_clients.put(idSuffix, clientParmMap);
      // These default to true when absent; only the exact string "true" enables them.
      opts_slaves_to_master.put(idSuffix, props.getProperty("slaves_to_master", "true").equals("true"));
      opts_master_to_slaves.put(idSuffix, props.getProperty("master_to_slaves", "true").equals("true"));
      opts_commits.put(idSuffix, props.getProperty("commits", "true").equals("true"));
      pauseFlags.put(idSuffix, false);

      log("client " + idSuffix + " with IP " + ip + " and sleep interval " + sleepInterval);
    }
    log("starting replication_daemon_old...");
  }
}
