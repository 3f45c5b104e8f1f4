/*
 * Runs a shell command or a file copy over SSH on every replication client listed in the
 * audit.replication_slaves table of a local database. readClientData loads and sorts the client
 * list, and run then picks a mode from the command line: commands read line by line from standard
 * input, a single command built from the arguments, or a copy of files. sshLoop and copyLoop each
 * start one thread per client, and waitForThreadsToFinish joins them; both loops skip clients with
 * id suffix 0.
 */
package si.quasara.blagajna.replication_daemon;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import si.quasara.common.util.StringUtils;

public class MassiveAdministrationUtility {

  public static final Logger LOG = Logger.getLogger(MassiveAdministrationUtility.class.getName());  
  private List<ClientData> clients = new ArrayList<ClientData>();
  private String dbName = null;
  /**
   * Set by -seq; it affects only sshLoop, since copies always run in parallel.
   */
  private boolean sequential = false;

  public void sshLoop(String command) {
    List<Thread> threads = new ArrayList<Thread>();
    for (ClientData client : clients) {
      if (client.getIdSuffix() == 0) {
        continue;
      }
      Thread clientThread = new SSHThreadConnect(client.getIp(), command); 
      if (sequential) {
        // In sequential mode run is called directly on the current thread, so no new thread starts
        // and each client finishes before the next begins.
        clientThread.run();
      } else {
        clientThread.start();
      }
      threads.add(clientThread);
    }
    if (!sequential) {
      waitForThreadsToFinish(threads);
    }
  }

  public void copyLoop(List<String> files) {
    List<Thread> threads = new ArrayList<Thread>();
    // The first argument is the target and is removed from the caller's list; the remaining list
    // is handed to every copy thread. An empty list makes remove throw, which run logs.
    String target = files.remove(0);
    for (ClientData client : clients) {
      if (client.getIdSuffix() == 0) {
        continue;
      }
      Thread clientThread = new SSHThreadCopy(client.getIp(), target, files); 
      clientThread.start();
      threads.add(clientThread);
    }
    waitForThreadsToFinish(threads);
  }
  
  /**
   * An interrupted join leaves the thread in the list and the outer loop tries again, so this
   * returns only after every thread has finished.
   */
  private void waitForThreadsToFinish(List<Thread> threads) {
    LOG.debug("Waiting for all threads to finish");
    while (!threads.isEmpty()) {
      Iterator<Thread> iterator = threads.iterator(); 
      while (iterator.hasNext()) {
        Thread thread = iterator.next();
        try {
          thread.join();
          iterator.remove();
        } catch (InterruptedException e) {
          LOG.debug("Exception in join", e);
        }
      }
    }
    LOG.debug("All threads have finished");
  }
  
  private void run(String[] args) {
    Option dbOption = new Option("db", true, "Name of the database from which client data will be read");
    dbOption.setRequired(true);
    
    Options options = new Options();
    options.addOption(dbOption);
    options.addOption("seq", false, "Perform operations sequentially");
    OptionGroup optionGroup = new OptionGroup().
        addOption(new Option("commands_from_stdin", false, "Run commands being input through stdin")).
        addOption(new Option("commands", false, "Run commands passed as parameters")).
        addOption(new Option("copy", false, "Copy files passed as parameters"));
    optionGroup.setRequired(true);
    options.addOptionGroup(optionGroup);
    
    CommandLineParser parser = new GnuParser();
    try {
      CommandLine line = parser.parse(options, args);
      dbName = line.getOptionValue("db");
      readClientData();
      if (line.hasOption("seq")) {
        sequential = true;
      }
      if (line.hasOption("commands_from_stdin")) {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String command;
        // Each line is run on all clients, and the loop then pauses 10 seconds before reading the
        // next line. An interrupt during the pause exits with status -2, while other failures are
        // printed and the next line is read.
        while ((command = stdin.readLine()) != null) {
          try {
            sshLoop(command);
            LOG.debug("Sleeping 10 seconds...");
            Thread.sleep(10000);
          } catch (InterruptedException e) {
            e.printStackTrace();
            System.exit(-2);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else if (line.hasOption("copy")){
        copyLoop(line.getArgList());
      } else if (line.hasOption("commands")) {
        // All remaining arguments are joined with spaces into one command.
        sshLoop(StringUtils.build(line.getArgList(), " ")); 
      }
    } catch (Exception e) {
      LOG.error("Can't run action!", e);
    }
  }
  

  public void readClientData() throws ClassNotFoundException, SQLException {
    Connection conn = null;
    ResultSet rs = null;
    try {
      conn = ReplicationUtils.getReplicationConnection("jdbc:postgresql://localhost/" + dbName);
      rs = conn.createStatement().executeQuery("SELECT id_suffix, ip_address, description FROM audit.replication_slaves");
      while (rs.next()) {
        int idSuffix = rs.getInt(1);
        String ip = rs.getString(2);
        // The first character of the stored address is dropped and the rest is trimmed before use.
        clients.add(new ClientData(ip.substring(1).trim(), idSuffix));
        LOG.debug("client " + idSuffix + " with IP " + ip);
      }
      
    } finally {
      if (conn != null) {
        if (rs != null) {
          rs.close();
        }
        conn.close();
      }
    }
    // Sorting uses ClientData.compareTo, so clients are processed in the string order of their
    // addresses, not in numeric order.
    Collections.sort(clients);
    LOG.debug("connecting...");
  }

  
  private static class ClientData implements Comparable<ClientData> {
    
    private String ip;
    private int idSuffix;
    
    public ClientData(String ip, int idSuffix) {
      this.ip = ip;
      this.idSuffix = idSuffix;
    }
    
    public String getIp() {
      return ip;
    }
    public void setIp(String ip) {
      this.ip = ip;
    }
    public int getIdSuffix() {
      return idSuffix;
    }
    public void setIdSuffix(int idSuffix) {
      this.idSuffix = idSuffix;
    }

    /**
     * Compares addresses as plain strings; the id suffix plays no part in the order.
     */
    public int compareTo(ClientData o) {
      return ip.compareTo(o.ip);
    }
  }
  
  public static void main(String[] args) { 
    // The log configuration is loaded from the classpath through ReplicationClientDaemon's class
    // loader before any work starts.
    PropertyConfigurator.configure(
        ReplicationClientDaemon.class.getClassLoader().getResource("log4j-massiveadministrationutility.properties"));
    MassiveAdministrationUtility mau = new MassiveAdministrationUtility();
    mau.run(args);
  }
  
}
