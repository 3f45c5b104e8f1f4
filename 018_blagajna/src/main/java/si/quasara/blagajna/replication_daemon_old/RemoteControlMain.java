/*
 * Accepts remote-control TCP connections on the given port and starts one RemoteControlThread per
 * connection, all sharing the daemon. The one-second accept timeout wakes the loop each second to
 * check daemon.shutdown, and once that flag is set the loop closes the server socket and returns.
 * Any other exception ends the listener.
 */
package si.quasara.blagajna.replication_daemon_old;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * This is the main class for creating remote control threads per new client
 * connection
 */
class RemoteControlMain extends Thread {
	ServerSocket server;
	ReplicationDaemon daemon;

	RemoteControlMain(ReplicationDaemon d, int port) throws IOException {
		this.server = new ServerSocket(port);
		this.server.setSoTimeout(1000); // wait for 1 second
		this.daemon = d;
	}

	@Override
	public void run() {

		RemoteControlThread t;
		Socket sock;

		while (true) {

			try {
				if (this.daemon.shutdown) {
					this.server.close();
					return;
				}
				sock = this.server.accept();
				t = new RemoteControlThread(this.daemon, sock);
				t.start();
			} catch (SocketTimeoutException ex) {
			} catch (Exception e) {
				this.daemon.log("Exception received, remote control thread terminating...", e);
				return;
			}
		}

	}
}
