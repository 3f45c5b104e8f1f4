/*
 * Runs one shell command on a remote host over SSH in its own thread and writes the command's
 * output to the debug log. run connects using the shared host key verifier, logs in with a fixed
 * user name and password, and executes the command. It then logs all standard output followed by
 * all standard error. Any failure, including refused authentication, ends the thread after
 * logging, and the session and connection are closed in every case. The verifier is static, and
 * SSHThreadCopy uses it as well, so both check hosts against the same known_hosts file.
 */
package si.quasara.blagajna.replication_daemon;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.ServerHostKeyVerifier;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

class SSHThreadConnect
        extends Thread
{
    private static final String ssh_username = "root";
    private static final String ssh_password = "SSH_PASSWORD_PLACEHOLDER";

    private String host;
    private String command;

    private static final Logger LOG = Logger.getLogger(SSHThreadConnect.class.getName());

    /**
     * Checks a host's key against the user's known_hosts, as ssh does: the key of a host met for the
     * first time is added there, and a host whose key differs from the one written there is refused.
     */
    static final ServerHostKeyVerifier HOST_KEY_VERIFIER = new ServerHostKeyVerifier()
    {
        // Synchronized on the one shared verifier, so threads connecting at the same time never
        // read and append to known_hosts at once.
        @Override
        public synchronized boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception
        {
            File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
            // A missing known_hosts file counts as a new host rather than an error.
            int result = knownHosts.exists() ? new KnownHosts(knownHosts).verifyHostkey(hostname, serverHostKeyAlgorithm, serverHostKey) : KnownHosts.HOSTKEY_IS_NEW;
            if (result == KnownHosts.HOSTKEY_IS_NEW) {
                // Creates the .ssh directory if needed before the key is written.
                knownHosts.getParentFile().mkdirs();
                KnownHosts.addHostkeyToFile(knownHosts, new String[] { hostname }, serverHostKeyAlgorithm, serverHostKey);
            }
            // Both a new key and a matching key are accepted; only a changed key makes connect
            // fail.
            return result != KnownHosts.HOSTKEY_HAS_CHANGED;
        }
    };

    public SSHThreadConnect(String host, String command)
    {
        this.host = host;
        this.command = command;
    }

    @Override
    public void run()
    {
        Connection conn = null;
        Session sess = null;

        try
        {
            LOG.debug("connecting to " + host);
            conn = new Connection(host);
            // Timeouts are in milliseconds: 10 seconds to open the TCP connection and 30 seconds
            // for key exchange.
            conn.connect(HOST_KEY_VERIFIER, 10000, 30000);

            // - Authenticate -
            boolean isAuthenticated = conn.authenticateWithPassword(ssh_username, ssh_password);

            if (isAuthenticated == false) {
                LOG.debug("Authentication failed for " + host);
                return;
            }

            sess = conn.openSession();

            LOG.debug("executing " + command);
            sess.execCommand(command);

            // StreamGobbler reads each channel in the background, so draining stdout fully before
            // stderr does not stall when the command writes a lot to stderr.
            InputStream stdout = new StreamGobbler(sess.getStdout());
            InputStream stderr = new StreamGobbler(sess.getStderr());

            BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
            BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));

            LOG.debug(host + " stdout:");
            while (true)
            {
                String line = stdoutReader.readLine();
                if (line == null) {
                    break;
                }
                LOG.debug(line);
            }

            LOG.debug(host + " stderr:");
            while (true)
            {
                String line = stderrReader.readLine();
                if (line == null) {
                    break;
                }
                LOG.debug(line);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            LOG.debug("Connection to " + host + " failed:", e);
            return;
        }
        finally
        {
            // A session only exists inside a connection, so it is closed first, and only when a
            // connection was made.
            if (conn != null)
            {
                if (sess != null) {
                    sess.close();
                }
                conn.close();
            }

            LOG.debug("disconnecting from " + host);
        }

        return;
    }
}
