/*
 * Copies a list of local files to a target on a remote host over SCP in its own thread, using
 * SSHThreadConnect's host key verifier and a fixed user name and password. Files are sent one
 * after another in list order. The first failure stops the remaining copies and is logged, and the
 * connection is closed in every case.
 */
package si.quasara.blagajna.replication_daemon;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;

import java.util.List;

import org.apache.log4j.Logger;

public class SSHThreadCopy
        extends Thread
{
    private static final String ssh_username = "root";
    private static final String ssh_password = "SSH_PASSWORD_PLACEHOLDER";

    private String host;
    private String target;
    private List<String> files;

    private static final Logger LOG = Logger.getLogger( SSHThreadCopy.class.getName());

    public SSHThreadCopy(String host, String target, List<String> files)
    {
        this.host = host;
        this.files = files;
        this.target = target;
    }

    @Override
    public void run() {
        Connection conn = null;
        boolean isAuthenticated = false;

        try {
            LOG.debug("connecting to " + host);
            conn = new Connection(host);
            conn.connect(SSHThreadConnect.HOST_KEY_VERIFIER, 10000, 30000);

            // - Authenticate -
            isAuthenticated = conn.authenticateWithPassword(ssh_username, ssh_password);

            // On a refused login nothing is copied; the finally block still closes the connection.
            if (isAuthenticated == false) {
                LOG.debug("Authentication failed for " + host);
                return;
            }

            SCPClient scp = new SCPClient(conn);

            for (String file : files) {
                LOG.debug("copying " + file + " to " + target);
                scp.put(file, target);
            }



        } catch (Exception e) {
            e.printStackTrace();
            LOG.debug("Connection to " + host + " failed:", e);
            return;
        } finally {
            if (conn != null) {
                conn.close();
            }

            LOG.debug("disconnecting from " + host);
        }

        return;
    }

}
