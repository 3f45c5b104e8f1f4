/*
 * Drives process-manager clients: startHost starts processes on the localhost client and reports
 * the outcome as a boolean, while nested thread classes each run one client job, either an upgrade
 * or a file transfer. Each job records its result in the shared success flag that callers read
 * through isSuccess, and each closes its client when it ends.
 */
package si.quasara.processmanager;

import java.io.File;

import org.apache.log4j.Logger;

public class ProcessManagerUpgrader {

	public static final Logger LOG = Logger.getLogger(ProcessManagerClient.class);
	/**
	 * 5 * 60 * 1000 = 300000, which is five minutes when counted in milliseconds.
	 */
	private static final int CLIENT_UPGRADE_THREAD_TIMEOUT = 5 * 60 * 1000;







	/**
	 * Returns false after logging if starting fails; the finally block closes the client on both
	 * paths.
	 */
	public static boolean startHost() {
		ProcessManagerClient client = new ProcessManagerClient("localhost");
		try {
			client.startProcesses();
		} catch (ProcessManagerClientException e) {
			LOG.warn("Unable to start processes on client: " + client.getHostAndPort(), e);
			return false;
		} finally {
			client.close();
		}
		return true;
	}




	/**
	 * Base for the worker threads that each drive one client. success stays false unless a
	 * subclass sets it, so a thrown client exception reads as failure.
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
			// The steps run in order, and the first thrown exception skips the rest, leaving
			// success false.
			try {
				client.showUpgradingMessage();
				client.stopProcesses();
				success = client.upgrade(fileName);
			} catch (ProcessManagerClientException e) {
				LOG.warn("Unable to perform upgrade on client: " + client.getHostAndPort(), e);
			} finally {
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
				// success takes the boolean result of the transfer itself.
				success = client.sendUpgradeFile(jarFile);
			} catch (ProcessManagerClientException e) {
				LOG.warn("Unable to transfer upgrade file!", e);
			} finally {
				client.close();
			}
		}
		
		/**
		 * Only raises the client's interrupt flag. The thread itself is not interrupted.
		 */
		public void stopTransfer() {
			client.setInterrupt(true);
		}
		
	}

}
