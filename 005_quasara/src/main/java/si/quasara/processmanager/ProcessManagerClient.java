/*
 * Sends newline-terminated text commands to a process manager server over one TCP socket and reads
 * a single-line reply. connect opens the socket lazily, and every public command goes through
 * sendCommand, which connects if needed. It writes the command and, unless told otherwise, waits
 * up to one minute for one reply line. upgrade and sendUpgradeFile send without reading, raise the
 * timeout to five minutes and read the reply themselves. close resets the shared socket to null so
 * the next command reconnects, and the volatile interrupt flag lets another thread stop a file
 * transfer between bytes.
 */
package si.quasara.processmanager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class ProcessManagerClient {

	public static final Logger LOG = Logger.getLogger(ProcessManagerClient.class);

	private String ip;
	private int port;

	private Socket socket;

	/**
	 * Used for the replies to upgrade and file transfer, which may take far longer than normal
	 * commands.
	 */
	private static final int UPGRADE_TIMEOUT = 5 * 60 * 1000; // 5 minutes
	private static final int CONNECT_TIMEOUT = 60 * 1000; // One minute
	private static final int RESPONSE_TIMEOUT = 60 * 1000; // One minute

	private OutputStream outputStream;
	private BufferedReader reader;

	/**
	 * Volatile because it is set from another thread while sendUpgradeFile checks it on every
	 * byte.
	 */
	private volatile boolean interrupt;

	public ProcessManagerClient(String ip) {
		this(ip, ProcessManager.DEFAULT_PORT);
	}

	public ProcessManagerClient(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public void connect() {
		// Connects only when no socket exists, so repeated calls reuse the open connection.
		if (socket == null) {
			socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), CONNECT_TIMEOUT);
				outputStream = new BufferedOutputStream(socket.getOutputStream());
				reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			}
			catch (IOException e) {
				try {
					socket.close();
				}
				catch (IOException ignored) {
				}
				// Resetting to null after a failed connect lets a later call try again with a
				// fresh socket.
				socket = null;
				throw new ProcessManagerClientException(this, "Cannot connect!", e);
			}
		}
	}

	public String stopProcesses() {
		return sendCommand("stop");
	}

	public String stopProcessesExcluding(String excludeApplication) {
		return sendCommand("stop -" + excludeApplication);
	}

	public String stopProcess(String applicationName) {
		return sendCommand("stop " + applicationName);
	}

	public String startProcesses() {
		return sendCommand("start");
	}

	public String startProcess(String applicationName) {
		return sendCommand("start " + applicationName);
	}

	public String restartProcesses() {
		return sendCommand("restart");
	}

	public String restartProcess(String applicationName) {
		return sendCommand("restart " + applicationName);
	}

	/**
	 * A reply starting with "OK" yields true only if it ends with "running", e.g. "OK running" is
	 * true and "OK stopped" is false; any reply not starting with "OK" throws.
	 */
	public boolean isRunning(String applicationName) {
		String status = sendCommand("status " + applicationName);
		if (status.startsWith("OK")) {
			return status.endsWith("running");
		}
		throw new ProcessManagerClientException(this, "Error getting status: " + status);
	}

	public void showUpgradingMessage() {
		sendCommand("showmessage Poteka nadgradnja programa ...<br>Prosimo ne ugašajte računalnika.");
	}

	public void hideMessage() {
		sendCommand("hidemessage");
	}

	/**
	 * Reads the whole file through a DigestInputStream, which feeds each byte into the MD5 digest,
	 * and returns the 16-byte digest.
	 */
	private static byte[] getMD5(File file) throws NoSuchAlgorithmException, IOException {
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		try (InputStream fileStream = new DigestInputStream(new BufferedInputStream(new FileInputStream(file)), messageDigest)) {
			while (fileStream.read() != -1) {}
		}
		return messageDigest.digest();
	}

	public boolean upgrade(String fileName) {
		// The reply is not read here because it is awaited below with the longer upgrade timeout.
		sendCommand("upgrade " + fileName, false);
		// This five-minute timeout stays on the socket until the next sendCommand resets it to one
		// minute.
		setSocketTimeout(UPGRADE_TIMEOUT);
		String line;
		try {
			line = reader.readLine();
		}
		catch (IOException e) {
			throw new ProcessManagerClientException(this, "Can't read response from command: upgrade " + fileName, e);
		}
		boolean success = false;
		LOG.debug("Response from upgrade: " + line);
		// Only an exact "OK" line counts as success; any other line, including null at end of
		// stream, gives false.
		if ("OK".equals(line)) {
			success = true;
		}
		return success;
	}

	private void setSocketTimeout(int timeout) {
		try {
			socket.setSoTimeout(timeout);
		}
		catch (SocketException e) {
			throw new ProcessManagerClientException(this, "Can't set socket timeout to " + timeout, e);
		}
	}

	/*
	* Sends file for upgrade to the process manager server.
	*/
	public boolean sendUpgradeFile(File file) {
		// The header line gives the file name, byte length and MD5 hex string, and the raw bytes
		// follow right after on the same stream.
		try {
			byte[] md5 = getMD5(file);
			sendCommand("transferfile " + file.getName() + " " + file.length() + " " + ProcessManager.bytesAsHexString(md5), false);

			setSocketTimeout(UPGRADE_TIMEOUT);

			MessageDigest messageDigest = MessageDigest.getInstance("md5");

			int ch;
			try (BufferedInputStream fileStream = new BufferedInputStream(new FileInputStream(file))) {
				// Stops early when interrupt is set, leaving the server with fewer bytes than the
				// announced length.
				while ((ch = fileStream.read()) != -1 && !interrupt) {
					messageDigest.update((byte)ch);
					outputStream.write(ch);
				}
			}

			// An interrupted transfer closes the connection and reports failure without waiting
			// for a reply.
			if (interrupt) {
				close();
				return false;
			}

			outputStream.flush();

			boolean success = false;

			String line = reader.readLine();
			LOG.debug("Response from upgrade: " + line);
			if ("OK".equals(line)) {
				success = true;
			}

			// The connection is closed after every transfer, so any later command opens a new
			// socket.
			close();

			return success;
		}
		catch (NoSuchAlgorithmException e) {
			throw new ProcessManagerClientException(this, "MD5 algorithm not available!", e);
		}
		catch (IOException e) {
			throw new ProcessManagerClientException(this, "Exception during file send!", e);
		}
	}

	private String sendCommand(String command) {
		return sendCommand(command, true);
	}

	/**
	 * Returns the reply line, or null when readResponse is false. The command bytes use the
	 * platform default charset.
	 */
	private String sendCommand(String command, boolean readResponse) {
		connect();
		try {
			outputStream.write((command + "\n").getBytes());
			outputStream.flush();
		}
		catch (IOException e) {
			throw new ProcessManagerClientException(this, "Can't send command: " + command, e);
		}

		if (readResponse) {
			try {
				// Sets the one-minute timeout on every read, overriding any longer timeout left by
				// a previous upgrade or transfer.
				socket.setSoTimeout(RESPONSE_TIMEOUT);
				String line = reader.readLine();
				LOG.debug("Response from " + command + ": " + line);
				return line;
			}
			catch (IOException e) {
				throw new ProcessManagerClientException(this, "Can't read response from command: " + command, e);
			}
		}
		return null;
	}

	/**
	 * Closes the streams before the socket and nulls the socket so connect will reopen it; calling
	 * it again when already closed does nothing.
	 */
	public void close() {
		if (socket != null) {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (reader != null) {
					reader.close();
				}
				socket.close();
				socket = null;
			}
			catch (IOException e) {
				throw new ProcessManagerClientException(this, "Can't close socket!", e);
			}
		}
	}

	public void setInterrupt(boolean interrupt) {
		this.interrupt = interrupt;
	}

	public String getHostAndPort() {
		return ip + ":" + port;
	}

}
