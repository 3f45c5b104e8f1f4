/*
 * Listens on a port and hands each accepted connection to its own RemoteControlThread, checking
 * the daemon's shutdown flag between accepts so the listener can close itself.
 */
package si.quasara.blagajna.replication_daemon_old;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

class RemoteControlMain extends Thread {

	ServerSocket server;
	
	ReplicationDaemon daemon;

	RemoteControlMain(ReplicationDaemon d, int port) throws IOException {
		
		server = new ServerSocket(port);
		// Makes accept give up each second, so the loop rechecks the shutdown flag instead of
		// blocking indefinitely.
		server.setSoTimeout(1000);

		this.daemon = d;
	}

	public void run() {

		Socket sock = null;

		while (true) {

			try {

				if (daemon.shutdown) {
					server.close();
					return;
				}
				
				sock = server.accept();

				RemoteControlThread t = new RemoteControlThread(daemon, sock);
				t.start();

			} catch (SocketTimeoutException ste) {
				// accept timed out; loop again to re-check the shutdown flag
			} catch (Exception e) {
				// Any non-timeout failure stops accepting, though already started handler threads
				// keep running.
				daemon.log("Exception received, remote control thread terminating...", e);
				return;
			}
		}
	}

}
