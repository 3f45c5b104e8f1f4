/*
 * Runs one remote-control session over a socket: a prompt loop reads a line, lowercases and trims
 * it, logs it through the daemon and matches it against fixed commands. Most commands write
 * Boolean flags into the daemon's shared per-client maps (pauseFlags, opts_master_to_slaves,
 * opts_slaves_to_master, opts_commits), keyed by client id suffix; list reads these maps alongside
 * rep_clients. A bare command sets the flag for every id already keyed in that map, while a
 * command followed by an id puts that one key, adding it if absent. shutdown, quit and any
 * exception end the session.
 */
package si.quasara.blagajna.replication_daemon_old;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * This is the actual remote control which interfaces with ReplicationDaemon.
 * Not a particular stable interface, obviously you need to know what you're
 * doing. A lot of debugging features here, including shutdown and per thread
 * pausing etc, which should not be used without caution.
 */
class RemoteControlThread extends Thread {
	Socket socket;
	ReplicationDaemon daemon;

	RemoteControlThread(ReplicationDaemon d, Socket s) {
		this.daemon = d;
		this.socket = s;
	}

	@Override
	public void run() {
		BufferedReader recv;
		BufferedWriter send;

		try {
			// Both streams use the platform default charset.
			recv = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
			send = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));

			String line;
			Integer idSuffix;
			String[] chops;

			send.write("Replication Daemon on " + socket.getLocalAddress().toString() + "\n");
			send.flush();
			while (true) {
				send.write("command> ");
				send.flush();
				// At end of stream readLine returns null, so toLowerCase throws, and the outer
				// catch logs the failure and closes the socket.
				line = recv.readLine().toLowerCase().trim();
				this.daemon.log("RC: " + line);

				if (line.equals("help") || line.equals("?")) {
					send.write(
							"Available commands:\n" +
									"shutdown               - shuts down all threads, terminates daemon\n" +
									"list                   - lists threads and their settings/values\n" +
									"hold or pause [id]     - puts all threads or designated thread on hold\n" +
									"resume [id]            - resumes threads or designated thread\n" +
									"[no]mastertoslave [id] - disables master to slave replication\n" +
									"[no]slavetomaster [id] - disables master to slave replication\n" +
									"[no]commits [id]       - disables individual transaction commit\n" +
									"quit                   - terminates remote control channel\n\n"
							);
					send.flush();
				} else if (line.equals("shutdown")) {
					// The flag is set first so RemoteControlMain stops accepting within about a
					// second; ShutdownHandlerThreads.run is called directly, so the shutdown work
					// runs on this thread before it returns.
					this.daemon.shutdown = true;
					send.write("OK shutdown in progress.\n");
					send.flush();
					recv.close();
					send.close();
					this.socket.close();
					ShutdownHandlerThreads shutdown = new ShutdownHandlerThreads(this.daemon);
					shutdown.run();
					return;
				} else if (line.equals("list")) {
					StringBuilder clientLine = new StringBuilder();
					// Rows come from the rep_clients keys; the other three maps need an entry for
					// every such id, or get returns null and toString throws, ending the session.
					send.write("id, ip, sleep, db, s->m, m->s, paused\n");
					for (Integer id : this.daemon.rep_clients.keySet()) {
						clientLine.setLength(0);
						clientLine.append(id.toString()).append("\t");
						clientLine.append((String) this.daemon.rep_clients.get(id).get("ip")).append("\t");
						clientLine.append((String) this.daemon.rep_clients.get(id).get("sleep_interval")).append("\t");
						clientLine.append((String) this.daemon.rep_clients.get(id).get("db_name")).append("\t");
						clientLine.append(this.daemon.opts_slaves_to_master.get(id).toString()).append("\t");
						clientLine.append(this.daemon.opts_master_to_slaves.get(id).toString()).append("\t");
						clientLine.append(this.daemon.pauseFlags.get(id).toString()).append("\n");
						send.write(clientLine.toString());
					}
					send.flush();
				} else if (line.equals("hold") || line.equals("pause")) {
					// Only ids already present in pauseFlags are changed.
					for (Integer id : this.daemon.pauseFlags.keySet()) {
						this.daemon.pauseFlags.put(id, true);
					}
					send.write("OK all client threads aborted and on hold\n");
					send.flush();
				} else if (line.equals("resume")) {
					for (Integer id : this.daemon.pauseFlags.keySet()) {
						this.daemon.pauseFlags.put(id, false);
					}
					send.write("OK resumed all client threads\n");
					send.flush();
				} else if (line.startsWith("pause ") || line.startsWith("hold ")) {
					chops = line.split("\\s+");
					idSuffix = new Integer(chops[1]);
					this.daemon.pauseFlags.put(idSuffix, true);
					send.write("OK client thread " + idSuffix.toString() + " aborted and on hold\n");
					send.flush();
				} else if (line.startsWith("resume ")) {
					chops = line.split("\\s+");
					idSuffix = new Integer(chops[1]);
					this.daemon.pauseFlags.put(idSuffix, false);
					send.write("OK resumed client thread " + idSuffix.toString() + "\n");
					send.flush();
				} else if (line.startsWith("mastertoslave ")) {
					chops = line.split("\\s+");
					idSuffix = new Integer(chops[1]);
					this.daemon.opts_master_to_slaves.put(idSuffix, true);
					send.write("OK client thread " + idSuffix.toString() + " is pushing master data to slave now\n");
					send.flush();
				} else if (line.startsWith("nomastertoslave ")) {
					chops = line.split("\\s+");
					idSuffix = new Integer(chops[1]);
					this.daemon.opts_master_to_slaves.put(idSuffix, false);
					send.write("OK client thread " + idSuffix.toString() + " is now skipping runs from master to slave\n");
					send.flush();
				} else if (line.startsWith("slavetomaster ")) {
					chops = line.split("\\s+");
					idSuffix = new Integer(chops[1]);
					this.daemon.opts_slaves_to_master.put(idSuffix, true);
					send.write("OK client thread " + idSuffix.toString() + " is pushing slave data to master now\n");
					send.flush();
				} else if (line.startsWith("noslavetomaster ")) {
					chops = line.split("\\s+");
					idSuffix = new Integer(chops[1]);
					this.daemon.opts_slaves_to_master.put(idSuffix, false);
					send.write("OK client thread " + idSuffix.toString() + " is now skipping runs from slave to master\n");
					send.flush();
				} else if (line.equals("mastertoslave")) {
					for (Integer id : this.daemon.opts_master_to_slaves.keySet()) {
						this.daemon.opts_master_to_slaves.put(id, true);
					}
					send.write("OK all client threads are pushing master data to slave now\n");
					send.flush();
				} else if (line.equals("nomastertoslave")) {
					for (Integer id : this.daemon.opts_master_to_slaves.keySet()) {
						this.daemon.opts_master_to_slaves.put(id, false);
					}
					send.write("OK all client threads are now skipping master to slave runs now\n");
					send.flush();
				} else if (line.equals("slavetomaster")) {
					for (Integer id : this.daemon.opts_slaves_to_master.keySet()) {
						this.daemon.opts_slaves_to_master.put(id, true);
					}
					send.write("OK all client threads are pushing slave data to master now\n");
					send.flush();
				} else if (line.equals("noslavetomaster")) {
					for (Integer id : this.daemon.opts_slaves_to_master.keySet()) {
						this.daemon.opts_slaves_to_master.put(id, false);
					}
					send.write("OK all client threads are now skipping slave to master runs now\n");
					send.flush();
				} else if (line.equals("nocommits")) {
					for (Integer id : this.daemon.opts_commits.keySet()) {
						this.daemon.opts_commits.put(id, false);
					}
					send.write("OK all client threads are now only committing entire runs only\n");
					send.flush();
				} else if (line.equals("commits")) {
					for (Integer id : this.daemon.opts_commits.keySet()) {
						this.daemon.opts_commits.put(id, true);
					}
					send.write("OK all client threads are now committing individual transactions\n");
					send.flush();
				} else if (line.startsWith("nocommits ")) {
					chops = line.split("\\s+");
					idSuffix = new Integer(chops[1]);
					this.daemon.opts_commits.put(idSuffix, false);
					send.write("OK client thread " + idSuffix.toString() + " is now committing entire runs only\n");
					send.flush();
				} else if (line.startsWith("commits ")) {
					chops = line.split("\\s+");
					idSuffix = new Integer(chops[1]);
					this.daemon.opts_commits.put(idSuffix, true);
					send.write("OK client thread " + idSuffix.toString() + " is now committing individual transactions\n");
					send.flush();
				} else if (line.equals("quit")) {
					send.write("OK bye\n");
					send.flush();
					recv.close();
					send.close();
					this.socket.close();
					return;
				}
			}

		} catch (Exception e) {
			// Any failure, including a dropped connection, ends only this session; the daemon's
			// shutdown flag is left untouched.
			this.daemon.log("Exception received, CLIENT remote control thread terminating...", e);
			try {
				this.socket.close();
			} catch (Exception ignored) {
			}
		}

	}

}
