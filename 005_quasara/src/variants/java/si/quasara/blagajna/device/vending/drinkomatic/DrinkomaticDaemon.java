/*
 * Runs a background thread that listens on a configured TCP port. It forwards each request read
 * from a connection to the drinkomatic through DrinkomaticConnection and writes the reply back on
 * the same socket. startDaemon creates and starts the instance. stopDaemon or a JVM shutdown
 * clears the running flag, and the accept loop notices within about a second because of its accept
 * timeout. Connections are served one after another on this one thread.
 */
package si.quasara.blagajna.device.vending.drinkomatic;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.UserExceptionDialog;

public class DrinkomaticDaemon extends Thread {
    private static DrinkomaticDaemon instance;

    private int port;
    private ServerSocket server;
    /**
     * Volatile because the shutdown hook and stopDaemon clear it from other threads while run()
     * polls it.
     */
    private volatile boolean running = true;
    /**
     * One buffer holds both the incoming request and the outgoing reply. Each read takes at most
     * 2048 bytes.
     */
    private byte buffer[] = new byte[2048];

    private static final Logger LOG = Logger.getLogger(DrinkomaticDaemon.class);

    private DrinkomaticDaemon(int port) {
        this.port = port;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                running = false;
            }
        });
        // As a daemon thread it does not keep the JVM alive. The constructor calls start(), so the
        // thread is already running when startDaemon returns.
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        try {
            server = new ServerSocket(port);
            // The one-second accept timeout lets the loop recheck running, and the resulting
            // SocketTimeoutException is deliberately ignored.
            server.setSoTimeout(1000);

            while (running) {
                try {
                    Socket socket = server.accept();
                    try {
                        processIncomingConnection(socket);
                    } finally {
                        socket.close();
                    }
                } catch (SocketTimeoutException e) {}
                catch (IOException e) {
                    // Other socket errors are logged, and the loop goes on to the next accept.
                    LOG.error("[DD] Server side connection problem, closing", e);
                }
            }
        } catch (IOException e) {
            LOG.error("Error starting drinkomatic daemon", e);
            // If the port cannot be opened, the user is told on the Swing event thread and this
            // thread ends.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    UserExceptionDialog.showError(I18n.i18n("DrinkomaticDaemon.DaemonStartFail", "Failed to start daemon, drinkomatic will not work"));
                }
            });
            return;
        } finally {
            running = false;
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                    LOG.error("[DD] Error closing server socket", e);
                }
            }
            // Clearing the static reference when the thread ends lets a later startDaemon create a
            // fresh instance.
            instance = null;
        }
    }

    private void processIncomingConnection(Socket socket) throws IOException {
        // A client that sends nothing for two seconds has its socket closed, which ends the loop
        // below.
        socket.setSoTimeout(2000);

        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();

        while (socket.isConnected() && !socket.isClosed()) {
            try {
                int inputPacketSize = in.read(buffer);
                // A read of -1 means the peer has closed its side, so this side closes too.
                if (inputPacketSize > 0) {
                    LOG.debug("[DD] Read " + inputPacketSize + " bytes from socket: " + new String(buffer, 0, inputPacketSize));

                    int outputPacketSize = DrinkomaticConnection.getInstance().sendAndReceive(buffer, inputPacketSize, buffer);
                    LOG.debug("[DD] Writing " + outputPacketSize + " bytes to socket: " + new String(buffer, 0, outputPacketSize));
                    out.write(buffer, 0, outputPacketSize);

                } else {
                    socket.close();
                }
            } catch (SocketTimeoutException e) {
                socket.close();
            }

        }
    }

    private void shutdown() {
        running = false;
    }

    public static void startDaemon() {
        instance = new DrinkomaticDaemon(Integer.parseInt(Configuration.getProperty("Drinkomatic.Daemon.port")));
    }

    public static void stopDaemon() {
        // Must be called only after startDaemon and while the daemon is alive, because instance is
        // null otherwise.
        instance.shutdown();
    }
}
