/*
 * Drives the process managers on the hosts listed in the "OtherHosts" configuration property: it
 * parses that list, starts processes, and runs a two-phase upgrade. upgradeOtherHosts first calls
 * transferUpgradesToOtherHosts, which sends the jar to every host in parallel with one
 * TransferThread each. Only if every transfer succeeds does it run one UpgradeThread per host to
 * show a message, stop processes and upgrade. Each thread owns its own client and closes it, and
 * the coordinator reads each thread's success flag after joining it. Processes are restarted only
 * when every upgrade succeeded and the minor version is unchanged.
 */
package si.quasara.processmanager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.common.Pair;
import si.quasara.common.Version;

/**
 * Start process managers on other machines, transfer jar files and upgrade.
 */
public class ProcessManagerUpgrader {

	public static final Logger LOG = Logger.getLogger(ProcessManagerClient.class);

	private static final int CLIENT_UPGRADE_THREAD_TIMEOUT = 5 * 60 * 1000; // 5 minutes

	/**
	 * Splits the property on spaces into "host" or "host:port" tokens, e.g. "hostA:9000 hostB"
	 * gives (hostA, 9000) and (hostB, DEFAULT_PORT). An absent property gives an empty list, and a
	 * non-numeric port throws.
	 */
	public static List<Pair<String, Integer>> getOtherHosts() {
		List<Pair<String, Integer>> otherHosts = new ArrayList<>();

		String otherHostsParameter = Configuration.getProperty("OtherHosts");
		if (otherHostsParameter == null) {
			return otherHosts;
		}

		StringTokenizer tokenizer = new StringTokenizer(otherHostsParameter, " ", false);
		while (tokenizer.hasMoreTokens()) {
			String ipAndPort = tokenizer.nextToken();
			String ip;
			int port;
			int pos = ipAndPort.indexOf(":");
			// pos > 0 requires a non-empty host before the colon, so a token like ":9000" is taken
			// whole as the host with the default port.
			if (pos > 0) {
				ip = ipAndPort.substring(0, pos);
				try {
					port = Integer.parseInt(ipAndPort.substring(pos + 1));
				}
				catch (NumberFormatException e) {
					throw new RuntimeException("Invalid port in host spec: " + ipAndPort);
				}
			}
			else {
				ip = ipAndPort;
				port = ProcessManager.DEFAULT_PORT;
			}
			otherHosts.add(new Pair(ip, port));
		}
		return otherHosts;
	}

	public static boolean startHost() {
		ProcessManagerClient client = new ProcessManagerClient("localhost");
		// A failure to start local processes is swallowed, and the client is closed in every case.
		try {
			client.startProcesses();
		} catch (ProcessManagerClientException e) {
			return true;
		} finally {
			client.close();
		}
		return true;
	}

	public static boolean startOtherHosts(boolean includeLocal) {
		if (includeLocal) {
			ProcessManagerClient client = new ProcessManagerClient("localhost");
			try {
				client.startProcesses();
			}
			catch (ProcessManagerClientException e) {
			}
			finally {
				client.close();
			}
		}
		for (Pair<String, Integer> hostAndPort : getOtherHosts()) {
			ProcessManagerClient client = new ProcessManagerClient(hostAndPort.getFirst(), hostAndPort.getSecond());
			try {
				// The message is hidden before starting, removing the notice that UpgradeThread
				// shows at the beginning of an upgrade.
				client.hideMessage();
				client.startProcesses();
			}
			catch (ProcessManagerClientException e) {
				LOG.warn("Error starting apps on other hosts!", e);
			}
			finally {
				client.close();
			}
		}
		return true;
	}

	/**
	* Transfers the upgrade file to all other hosts (process manager servers), one thread per host,
	* and returns true only if all transfers were successful.
	*/
	private static boolean transferUpgradesToOtherHosts(File jarFile) {
		List<TransferThread> threads = new ArrayList<>();
		for (Pair<String, Integer> hostAndPort : getOtherHosts()) {
			TransferThread thread = new TransferThread(new ProcessManagerClient(hostAndPort.getFirst(), hostAndPort.getSecond()), jarFile);
			thread.start();
			threads.add(thread);
		}
		// Joins run one after another, so with n hosts the worst-case total wait is n times five
		// minutes.
		for (TransferThread thread : threads) {
			try {
				thread.join(CLIENT_UPGRADE_THREAD_TIMEOUT);
				if (thread.isAlive()) {
					LOG.debug("Interrupting transfer thread for client: " + thread.getClient().getHostAndPort());
					// Only sets the flag and does not wait, so a thread still finishing here is
					// read as unsuccessful below.
					thread.stopTransfer();
				}
			}
			catch (InterruptedException e) {
			}
		}
		for (TransferThread thread : threads) {
			// Returns false at the first failed host; with no hosts the result is true.
			if (thread.isSuccess()) {
				LOG.debug("Transfer successful to client: " + thread.getClient().getHostAndPort());
			}
			else {
				LOG.warn("Transfer NOT successful to client: " + thread.getClient().getHostAndPort());
				return false;
			}
		}
		return true;
	}

	/**
	* Starts transfer to other hosts. All other hosts start upgrade when all transfers are complete.
	* Only after all upgrades are completed successfully, and if the minor version is unchanged,
	* this process starts all other clients.
	*/
	public static boolean upgradeOtherHosts(File jarFile, Version version) {
		if (transferUpgradesToOtherHosts(jarFile)) {
			List<UpgradeThread> threads = new ArrayList<>();
			// The host list is read from configuration again, so it must match the list used for
			// the transfer.
			for (Pair<String, Integer> hostAndPort : getOtherHosts()) {
				UpgradeThread thread = new UpgradeThread(new ProcessManagerClient(hostAndPort.getFirst(), hostAndPort.getSecond()), jarFile.getName());
				thread.start();
				threads.add(thread);
			}
			for (UpgradeThread thread : threads) {
				try {
					thread.join(CLIENT_UPGRADE_THREAD_TIMEOUT);
					if (thread.isAlive()) {
						LOG.debug("Interrupting upgrade thread for client: " + thread.getClient().getHostAndPort());
						thread.interrupt();
					}
				}
				catch (InterruptedException e) {
				}
			}
			for (UpgradeThread thread : threads) {
				if (thread.isSuccess()) {
					LOG.debug("Upgrade successful on client: " + thread.getClient().getHostAndPort());
				}
				else {
					LOG.warn("Upgrade NOT successful on client: " + thread.getClient().getHostAndPort());
					return false;
				}
			}
			// When the minor version differs, the other hosts are left with their processes
			// stopped after the upgrade.
			if (Application.VERSION.getMinor() == version.getMinor()) {
				startOtherHosts(false);
			}
			LOG.debug("All clients upgraded successfully!");
			return true;
		}
		else {
			LOG.debug("Upgrade of clients not successful!");
		}
		return false;
	}

	public static boolean hasOtherHosts() {
		return Configuration.getProperty("OtherHosts") != null;
	}

	/**
	 * Base for per-host worker threads: holds the client used by run and the success flag that the
	 * coordinator reads after join.
	 */
	private static class ClientThread extends Thread {

		protected ProcessManagerClient client;
		protected boolean success = false;

		private ClientThread(ProcessManagerClient client) {
			this.client = client;
		}

		public boolean isSuccess() {
			return success;
		}

		public ProcessManagerClient getClient() {
			return client;
		}
	}

	private static class UpgradeThread extends ClientThread {

		private String fileName;

		private UpgradeThread(ProcessManagerClient client, String fileName) {
			super(client);
			this.fileName = fileName;
		}

		@Override
		public void run() {
			try {
				client.showUpgradingMessage();
				client.stopProcesses();
				success = client.upgrade(fileName);
			}
			catch (ProcessManagerClientException e) {
				LOG.warn("Unable to perform upgrade on client: " + client.getHostAndPort(), e);
			}
			finally {
				client.close();
			}
		}
	}

	private static class TransferThread extends ClientThread {

		private File jarFile;

		private TransferThread(ProcessManagerClient client, File jarFile) {
			super(client);
			this.jarFile = jarFile;
		}

		@Override
		public void run() {
			try {
				// sendUpgradeFile already closes the client, and the extra close in finally does
				// nothing once the socket is null.
				success = client.sendUpgradeFile(jarFile);
			}
			catch (ProcessManagerClientException e) {
				LOG.warn("Unable to transfer upgrade file!", e);
			}
			finally {
				client.close();
			}
		}

		/**
		 * Sets the client's volatile interrupt flag, which the transfer loop checks before each
		 * byte.
		 */
		public void stopTransfer() {
			client.setInterrupt(true);
		}
	}
}
