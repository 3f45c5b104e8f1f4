/*
 * Runs configured external command lines as child processes, relaunches them when they exit, and
 * controls them through line-based text commands read from a TCP socket. loadConfig fills the
 * name-to-command-line maps from a properties file. start then registers a shutdown hook,
 * optionally launches every application, and serves one client connection at a time. Each line
 * goes through parseInputLine and is dispatched to the start, stop, status, message, upgrade,
 * transfer or reload handlers, which reply mostly with lines beginning OK or ERROR. Every running
 * application is an ApplicationThread kept in applicationToThreadMap, and ReaderThreads drain each
 * child's output. After a die command, every application and the message process are ended.
 */
package si.quasara.processmanager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ProcessManager {

	/**
	 * Command words are matched case-sensitively against the first token of a line; upgrade,
	 * transferfile and reload close the connection after their reply.
	 */
	private static final String START_COMMAND = "start";
	private static final String STOP_COMMAND = "stop";
	private static final String RESTART_COMMAND = "restart";
	private static final String SHOW_MESSAGE_COMMAND = "showmessage";
	private static final String HIDE_MESSAGE_COMMAND = "hidemessage";
	private static final String DIE_COMMAND = "die";
	private static final String BYE_COMMAND = "bye";
	private static final String UPGRADE_COMMAND = "upgrade";
	private static final String TRANSFER_FILE_COMMAND = "transferfile";
	private static final String RELOAD_CONFIGURATION_COMMAND = "reload";
	private static final String STATUS_COMMAND = "status";
	private static final String HELP_COMMAND = "help";
	private static final String UPGRADEMESSAGE_COMMAND = "upgrademessage";
	private static final String UPGRADEMESSAGE_SHORT_COMMAND = "upgm";

	/**
	 * The LinkedHashMap keeps insertion order, so help lists commands in the order shown; help,
	 * upgrade and transferfile have no entry and are not listed.
	 */
	private static Map<String, String> helpDescriptions = new LinkedHashMap<String, String>();
	static {
		helpDescriptions.put(START_COMMAND, "start application");
		helpDescriptions.put(STOP_COMMAND, "stop application");
		helpDescriptions.put(RESTART_COMMAND, "restart application");
		helpDescriptions.put(SHOW_MESSAGE_COMMAND, "show a full screen message - lines delimited by <br>");
		helpDescriptions.put(HIDE_MESSAGE_COMMAND, "hide message currently displayed");
		helpDescriptions.put(STATUS_COMMAND, "shows status of an application");
		helpDescriptions.put(RELOAD_CONFIGURATION_COMMAND,
				"reloads configuration file in case changes have been made");
		helpDescriptions.put(BYE_COMMAND, "disconnects from process manager");
		helpDescriptions.put(DIE_COMMAND, "quits process manager");
		helpDescriptions.put(UPGRADEMESSAGE_COMMAND, "displays a message showing that upgrade is in process");
		helpDescriptions.put(UPGRADEMESSAGE_SHORT_COMMAND, "displays a message showing that upgrade is in process");
	}

	/**
	 * Pause in milliseconds used between the stop and start of a restart, between relaunches of a
	 * looping ApplicationThread, and after the upgrade process is ended.
	 */
	private static final int SLEEP_BEFORE_RESTART = 1000;
	/**
	 * Cap in bytes for one command line in readLine; after 10240 bytes the line is cut, and the
	 * following bytes are read as the next command.
	 */
	private static final int MAX_LINE_LENGTH = 10240;
	public static final int DEFAULT_PORT = 19999;
	private static final String DEFAULT_CONF_FILENAME = "processmanager.conf";
	/**
	 * Defaults that loadConfig overrides from the keys message_commandline, advantik_directory and
	 * java_command; being static, a value stays in place after a reload whose file no longer has
	 * the key.
	 */
	private static String messageCommandline = "java -cp advantik.jar si.quasara.processmanager.FullScreenMessageDialog";
	private static String advantikDirectory = "/usr/local/advantik";
	private static String javaCommand = "java";
	/**
	 * All timeouts are in milliseconds: UPGRADE_TIMEOUT is a socket read timeout, the others bound
	 * how long a child process may run.
	 */
	private static final int UPGRADE_TIMEOUT = 30000;
	private static final int UPGRADE_PROCESS_TIMEOUT = 120000;
	private static final int PRE_APPLICATION_TIMEOUT = 120000;
	private static final int POST_APPLICATION_TIMEOUT = 120000;
	/**
	 * Chunk size at which ReaderThread logs accumulated child output even without a newline.
	 */
	private static final int MAX_READER_LINE_LENGTH = 1000;
	private String confFilename;
	private int port;
	private boolean stop;
	/**
	 * Maps an application name to its thread; presence here is what status reports as running. The
	 * socket loop and the shutdown hook thread both read and change it.
	 */
	private Map<String, ApplicationThread> applicationToThreadMap;
	/**
	 * Keyed by application name and rebuilt by each loadConfig; the pre and post maps only receive
	 * names that also have an application entry.
	 */
	private Map<String, String> applicationToCommandLineMap;
	private Map<String, String> preapplicationToCommandLineMap;
	private Map<String, String> postapplicationToCommandLineMap;
	/**
	 * At most one full-screen message process at a time; showMessage replaces it and hidemessage
	 * ends it and clears it.
	 */
	private ApplicationThread messageThread;

	public static final Logger LOG = Logger.getLogger(ProcessManager.class.getName());
	/**
	 * Shown when each new connection opens while upgradeMode is on, and also by the upgrademessage
	 * and upgm commands; <br> separates lines.
	 */
	private final String UPGRADE_MESSAGE = "Poteka nadgradnja programa...<br>Prosimo ne uga\u0161ajte ra\u010dunalnika.";
	/**
	 * Set only from the configuration key upgrade; when on, main does not launch applications at
	 * startup.
	 */
	private boolean upgradeMode;

	/**
	 * Reads the configuration immediately, so an unreadable file makes construction fail with a
	 * RuntimeException.
	 */
	public ProcessManager(int port, String confFilename) {
		applicationToThreadMap = Collections.synchronizedMap(new HashMap<String, ApplicationThread>());
		applicationToCommandLineMap = new HashMap<String, String>();
		preapplicationToCommandLineMap = new HashMap<String, String>();
		postapplicationToCommandLineMap = new HashMap<String, String>();
		upgradeMode = false;
		this.port = port;
		this.confFilename = confFilename;
		loadConfig();
	}

	/**
	 * The whole file is loaded before any map is cleared, so a read failure throws and leaves the
	 * previous configuration in place. Running threads are not touched by a reload and keep the
	 * command line they were created with.
	 */
	public void loadConfig() {
		Properties properties;
		try {
			properties = new Properties();
			FileInputStream in = new FileInputStream(confFilename);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Could not read configuration file: " + confFilename, e);
		}

		applicationToCommandLineMap.clear();
		preapplicationToCommandLineMap.clear();
		postapplicationToCommandLineMap.clear();
		// Only the exact lowercase value "true" turns upgrade mode on; a reload without the key
		// turns it off.
		setUpgradeMode(properties.containsKey("upgrade") && properties.get("upgrade").equals("true"));

		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			String key = (String) entry.getKey();
			if (key.startsWith("application.")) {
				// Strips the 12-character prefix "application.", so "application.web" yields the
				// name "web".
				String appName = key.substring(12);
				applicationToCommandLineMap.put(appName, (String) entry.getValue());

				// A preapplication or postapplication key with no matching application key is
				// never read.
				if (properties.containsKey("preapplication." + appName)) {
					preapplicationToCommandLineMap.put(appName, (String) properties.get("preapplication."
							+ appName));
				}

				if (properties.containsKey("postapplication." + appName)) {
					postapplicationToCommandLineMap.put(appName, (String) properties.get("postapplication."
							+ appName));
				}
			}
		}

		if (properties.containsKey("message_commandline")) {
			messageCommandline = (String) properties.get("message_commandline");
		}

		if (properties.containsKey("advantik_directory")) {
			advantikDirectory = (String) properties.get("advantik_directory");
		}

		if (properties.containsKey("java_command")) {
			javaCommand = (String) properties.get("java_command");
		}
	}

	/**
	 * Blocks the calling thread in the accept loop until a die command is received.
	 */
	public void start(boolean startApps) {
		// Ends all child processes and the message process when the JVM shuts down, including
		// shutdowns outside the die command.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				LOG.log(Level.FINER, "Running shutdown hook!");
				stopAllApplications();
				if (messageThread != null) {
					messageThread.endProcess();
				}
			}
		});

		if (startApps) {
			try {
				LOG.log(Level.FINER, "Starting all apps");
				// A null name starts every configured application; startApplication swallows
				// per-application failures in that case.
				startApplication(null);
			} catch (ProcessManagerException e) {
				e.printStackTrace(); // ignore!
			}
		}

		ServerSocket server = null;

		try {
			// The port is bound only after the applications are launched, so a bind failure throws
			// with children already running and the shutdown hook registered.
			server = new ServerSocket(port);
		} catch (IOException e) {
			throw new RuntimeException("Could not open socket on port " + port, e);
		}

		// MAIN LOOP

		while (!stop) {
			try {
				// Connections are served sequentially; another client waits until this one sends
				// bye, closes its stream, or runs a command that ends the session.
				Socket socket = server.accept();

				try {
					BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
					MyBufferedWriter out = new MyBufferedWriter(new OutputStreamWriter(
							socket.getOutputStream()));

					// While upgradeMode is on, each new connection relaunches the upgrade message
					// before any command is read, and its OK reply is the first line the client
					// receives.
					if (isUpgradeMode()) {
						showMessage(out, UPGRADE_MESSAGE);
					}

					String line;
					// readLine returns null at end of stream, which ends this session.
					while ((line = readLine(in)) != null) {

						// That exact command line is not logged; every other received line is
						// logged at FINER.
						if (!"status orderman".equals(line)) {
							LOG.log(Level.FINER, "Command: " + line);
						}

						CommandAndParameter commandAndParameters = parseInputLine(line);

						// Replies use getApplicationName, so a missing parameter is reported as
						// "all apps".
						if (START_COMMAND.equals(commandAndParameters.getCommand())) {
							try {
								startApplication(commandAndParameters.getParameter());
								out.writeln("OK started "
										+ getApplicationName(commandAndParameters.getParameter()));
							} catch (ProcessManagerException e) {
								out.writeln("ERROR starting "
										+ getApplicationName(commandAndParameters.getParameter()) + ": "
										+ e.getMessage());
							}
						} else if (STOP_COMMAND.equals(commandAndParameters.getCommand())) {
							try {
								stopApplication(commandAndParameters.getParameter());
								out.writeln("OK stopped "
										+ getApplicationName(commandAndParameters.getParameter()));
							} catch (ProcessManagerException e) {
								out.writeln("ERROR stopping "
										+ getApplicationName(commandAndParameters.getParameter()) + ": "
										+ e.getMessage());
							}
						} else if (RESTART_COMMAND.equals(commandAndParameters.getCommand())) {
							// If the stop step throws, for example because the application is not
							// running, the start step is skipped and a single ERROR line is sent.
							try {
								stopApplication(commandAndParameters.getParameter());
								out.writeln("OK stopped "
										+ getApplicationName(commandAndParameters.getParameter()));

								try {
									Thread.sleep(SLEEP_BEFORE_RESTART);
								} catch (InterruptedException e) {
									// ignored
								}

								startApplication(commandAndParameters.getParameter());
								out.writeln("OK started "
										+ getApplicationName(commandAndParameters.getParameter()));
							} catch (ProcessManagerException e) {
								out.writeln("ERROR stopping "
										+ getApplicationName(commandAndParameters.getParameter()) + ": "
										+ e.getMessage());
							}
						} else if (SHOW_MESSAGE_COMMAND.equals(commandAndParameters.getCommand())) {
							showMessage(out, commandAndParameters.getParameter());
						} else if (UPGRADEMESSAGE_COMMAND.equals(commandAndParameters.getCommand())
								|| UPGRADEMESSAGE_SHORT_COMMAND.equals(commandAndParameters.getCommand())) {
							showMessage(out, UPGRADE_MESSAGE);
						} else if (HIDE_MESSAGE_COMMAND.equals(commandAndParameters.getCommand())) {
							// Ending the process also sets the thread's stop flag, so the message
							// does not relaunch.
							if (messageThread != null) {
								messageThread.endProcess();
								messageThread = null;
								out.writeln("OK message hidden");
							} else {
								LOG.log(Level.WARNING, "No message is being displayed at the moment!");
								out.writeln("ERROR no active message");
							}
						} else if (DIE_COMMAND.equals(commandAndParameters.getCommand())) {
							// The stop flag is only checked after this connection is closed, so
							// the loop then exits and ends all applications below.
							stop = true;
							out.writeln("OK goodbye");
							break;
						} else if (BYE_COMMAND.equals(commandAndParameters.getCommand())) {
							out.writeln("OK goodbye");
							break;
						} else if (UPGRADE_COMMAND.equals(commandAndParameters.getCommand())) {
							// Upgrade consumes the session: after its single reply the connection
							// is closed.
							upgradeApplication(socket, out, commandAndParameters.getParameter());

							break;
						} else if (TRANSFER_FILE_COMMAND.equals(commandAndParameters.getCommand())) {
							// The same buffered stream used for command lines must be passed on,
							// since it may already hold file bytes read ahead of the command.
							transferFile(socket, in, out, commandAndParameters.getParameter());

							break;
						} else if (RELOAD_CONFIGURATION_COMMAND.equals(commandAndParameters.getCommand())) {
							// loadConfig throws RuntimeException on a read failure; it is caught
							// here and reported as an ERROR line.
							try {
								loadConfig();
								out.writeln("OK reloaded");
							} catch (Exception e) {
								out.writeln("ERROR reloading configuration: " + e.getMessage());
							}
							break;
						} else if (STATUS_COMMAND.equals(commandAndParameters.getCommand())) {
							try {
								showStatus(commandAndParameters.getParameter(), out);
							} catch (Exception e) {
								out.writeln("ERROR getting status: " + e.getMessage());
							}
						} else if (HELP_COMMAND.equals(commandAndParameters.getCommand())) {
							try {
								showHelp(out);
							} catch (Exception e) {
								out.writeln("ERROR getting status: " + e.getMessage());
							}
						} else {
							LOG.log(Level.WARNING, "Unknown command: " + commandAndParameters.getCommand());
							out.writeln("ERROR unknown command " + commandAndParameters.getCommand());
						}
					}

					in.close();
					out.close();

				} finally {
					socket.close();
				}

			} catch (IOException e1) {
				// ignored
				e1.printStackTrace();
			}

		}

		// Reached only after die; the children and the message process are ended before start
		// returns.
		stopAllApplications();
		if (messageThread != null) {
			messageThread.endProcess();
			messageThread = null;
		}
	}

	/**
	 * The previous message process is ended before a new one starts. The message is appended after
	 * a space, and Runtime.exec splits on whitespace, so each word becomes its own argument. The
	 * one-argument constructor creates a looping thread, so the dialog is relaunched if it exits
	 * until endProcess is called.
	 */
	private void showMessage(MyBufferedWriter out, String message) throws IOException {
		if (messageThread != null) {
			messageThread.endProcess();
		}

		messageThread = new ApplicationThread(messageCommandline + " " + message);
		messageThread.start();
		out.writeln("OK message now " + message);
	}

	/**
	 * Reads byte by byte, dropping every '\r' and stopping at '\n', then decodes as UTF-8. For
	 * example, "stop web\r\n" yields "stop web". If the stream ends before a '\n', null is
	 * returned, and any bytes read on that last line are dropped.
	 */
	private String readLine(BufferedInputStream in) throws IOException {

		byte bytes[] = new byte[MAX_LINE_LENGTH];
		int ch;
		int length = 0;

		while ((ch = in.read()) != -1) {
			if (ch == '\r') {
				continue;
			}

			if (ch == '\n') {
				break;
			}

			bytes[length++] = (byte) ch;

			if (length >= MAX_LINE_LENGTH) {
				LOG.log(Level.WARNING, "Line length exceeded!");
				break;
			}
		}

		if (ch == -1) {
			return null;
		}

		return new String(bytes, 0, length, "UTF-8");
	}

	/**
	 * The jar must already sit under the downloads directory, placed there by an earlier
	 * transferfile, because fileName is only resolved there and not received. The one-element
	 * array lets the worker thread in runUpgradeProcess report success. The reply is OK or ERR
	 * followed by an extra empty line.
	 */
	private void upgradeApplication(Socket socket, MyBufferedWriter out, String fileName) {
		final Boolean[] success = new Boolean[] { Boolean.FALSE };

		try {
			File file = downloadFile(fileName);

			runUpgradeProcess(success, file);
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Error at upgrade:", e);
		}

		try {
			socket.setSoTimeout(UPGRADE_TIMEOUT);

			LOG.log(Level.FINER, "Upgrade status: " + (Boolean.TRUE.equals(success[0]) ? "OK" : "ERR"));

			out.writeln((Boolean.TRUE.equals(success[0]) ? "OK" : "ERR") + "\n");

		} catch (IOException e) {
			LOG.log(Level.WARNING, "Error at sending upgrade status:", e);
		}
	}

	/**
	 * Expects parameters of the form "name length md5hex", for example "lib/app.jar 2048 <hex>".
	 * It reads exactly length raw bytes from the socket, hashes them while writing them to a
	 * temporary file, and moves the file into downloads only when the hashes match. Missing or
	 * non-numeric fields, or a null parameter, surface as a RuntimeException and produce ERR.
	 */
	private void transferFile(Socket socket, InputStream socketInputStream, MyBufferedWriter out,
			String parameters) {

		Boolean[] success = new Boolean[] { Boolean.FALSE };
		File tempFile = null;
		BufferedOutputStream fileStream = null;

		try {
			String[] parms = parameters.split("\\s+");
			String fileName = parms[0];
			int length = Integer.parseInt(parms[1]);
			String md5hex = parms[2];

			LOG.log(Level.FINER, "Receiving file: " + fileName + ", size=" + length + ", md5=" + md5hex);

			socket.setSoTimeout(UPGRADE_TIMEOUT);

			File downloadedFile = downloadFile(fileName);
			// The temporary file lives in the platform temp directory, whatever the target name
			// is, and is deleted in the finally block.
			tempFile = File.createTempFile("upgrade", ".jar");
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			fileStream = new BufferedOutputStream(new FileOutputStream(tempFile));

			// read exactly 'length' bytes to a local file
			for (int i = 0; i < length; i++) {
				int ch = socketInputStream.read();
				messageDigest.update((byte) ch);
				fileStream.write(ch);
			}
			fileStream.close();

			// The comparison is an exact, case-sensitive string match against bytesAsHexString,
			// which writes lowercase hex.
			if (md5hex.equals(bytesAsHexString(messageDigest.digest()))) {
				// file can be renamed
				downloadedFile.getParentFile().mkdirs();
				Files.move(tempFile.toPath(), downloadedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				success[0] = Boolean.TRUE;
			}
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Error at transfer:", e);
		} catch (NoSuchAlgorithmException e) {
			LOG.log(Level.WARNING, "No MD5 algorithm!", e);
		} catch (RuntimeException e) {
			LOG.log(Level.WARNING, "Invalid transfer parameters: " + parameters, e);
		} finally {
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException e) {
					// ignored
				}
			}
			// After a successful move the temporary path no longer exists, so this delete has
			// nothing to remove.
			if (tempFile != null) {
				tempFile.delete();
			}
		}

		try {
			socket.setSoTimeout(UPGRADE_TIMEOUT);

			LOG.log(Level.FINER, "Transfer status: " + (Boolean.TRUE.equals(success[0]) ? "OK" : "ERR"));

			out.writeln((Boolean.TRUE.equals(success[0]) ? "OK" : "ERR") + "\n");

		} catch (IOException e) {
			LOG.log(Level.WARNING, "Error at file transfer:", e);
		}
	}

	/**
	 * Does not download anything: it maps a name to downloads/<name>, relative to the working
	 * directory, and rejects any name whose canonical path leaves that directory. For example,
	 * "a/b.jar" is accepted and "../processmanager.conf" throws IOException.
	 */
	private static File downloadFile(String fileName) throws IOException {
		File file = new File("downloads" + File.separatorChar + fileName);
		String basePath = new File("downloads").getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return file;
	}

	private static void runUpgradeProcess(final Boolean[] success, File tempFile) {

		final ProcessBuilder processBuilder = new ProcessBuilder(javaCommand, "-jar",
				tempFile.getAbsolutePath(), "--textonly", "--forceupgrade", advantikDirectory);

		LOG.log(Level.FINER, "Starting upgrade process...");
		// interrupt is overridden to destroy the child process instead of interrupting the thread,
		// so the interrupt call below is what ends a hung upgrade.
		Thread thread = new Thread() {
			private Process process;

			public void run() {
				try {
					process = processBuilder.start();
					int ret = process.waitFor();
					if (ret == 0) {
						success[0] = Boolean.TRUE;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void interrupt() {
				if (process != null) {
					process.destroy();
				}
			}
		};

		thread.start();

		try {
			// wait at most UPGRADE_PROCESS_TIMEOUT milliseconds for upgrade process to finish
			thread.join(UPGRADE_PROCESS_TIMEOUT);
			// Runs whether join returned because the process finished or because the timeout
			// elapsed.
			thread.interrupt();
			Thread.sleep(SLEEP_BEFORE_RESTART);
		} catch (InterruptedException e) {
			// ignored
		}
	}

	private String getApplicationName(String parameter) {
		return (parameter == null ? "all apps" : parameter);
	}

	/**
	 * Splits at the first space only, after trimming. For example, " start  web " gives the
	 * command "start" and the parameter "web". A line with no space gives a null parameter. A tab
	 * does not split, so "start\tweb" is taken whole as an unknown command.
	 */
	private CommandAndParameter parseInputLine(String line) {
		line = line.trim();
		int i = line.indexOf(" ");
		if (i > 0) {
			return new CommandAndParameter(line.substring(0, i).trim(), line.substring(i + 1).trim());
		} else {
			return new CommandAndParameter(line, null);
		}
	}

	/**
	 * A null name launches every configured application and ignores those already running. A named
	 * application must be configured, or ProcessManagerException is thrown.
	 */
	private void startApplication(String applicationName) throws ProcessManagerException {

		if (applicationName == null) {
			// start all applications
			for (Map.Entry<String, String> entry : applicationToCommandLineMap.entrySet()) {
				try {
					runApplication(entry.getKey());
				} catch (ProcessManagerException e) {
					// ignored
				}
			}
		} else {
			if (!applicationToCommandLineMap.containsKey(applicationName)) {
				LOG.log(Level.WARNING, "Unknown application: " + applicationName);
				throw new ProcessManagerException("Unknown application: " + applicationName);
			}

			runApplication(applicationName);
		}
	}

	/**
	 * Running means present in applicationToThreadMap. A named application that is still running
	 * but was removed from the configuration by a reload is reported as running. The
	 * all-applications listing follows HashMap order, not file order.
	 */
	private void showStatus(String applicationName, MyBufferedWriter out) throws ProcessManagerException,
			IOException {
		if (applicationName == null) {
			// show status all applications
			for (Map.Entry<String, String> entry : applicationToCommandLineMap.entrySet()) {
				if (applicationToThreadMap.containsKey(entry.getKey())) {
					out.writeln("OK Application '" + entry.getKey() + "' is running");
				} else {
					out.writeln("OK Application '" + entry.getKey() + "' is stopped");
				}
			}
		} else {
			if (applicationToThreadMap.containsKey(applicationName)) {
				out.writeln("OK Application '" + applicationName + "' is running");
			} else if (applicationToCommandLineMap.containsKey(applicationName)) {
				out.writeln("OK Application '" + applicationName + "' is stopped");
			} else {
				out.writeln("ERROR: unknown application '" + applicationName + "'");
			}
		}
	}

	/**
	 * The thread is registered before it starts, so a second start or a status query sees it at
	 * once. Missing pre or post command lines arrive as null and are skipped by ApplicationThread.
	 */
	private void runApplication(String applicationName) throws ProcessManagerException {
		if (applicationToThreadMap.containsKey(applicationName)) {
			LOG.log(Level.WARNING, "Application " + applicationName + " is already running!");
			throw new ProcessManagerException("Application " + applicationName + " is already running!");
		}

		LOG.log(Level.FINER, "Running application: " + applicationName);

		ApplicationThread thread = new ApplicationThread(applicationToCommandLineMap.get(applicationName),
				preapplicationToCommandLineMap.get(applicationName),
				postapplicationToCommandLineMap.get(applicationName));

		applicationToThreadMap.put(applicationName, thread);
		thread.start();
	}

	/**
	 * Accepts three forms: a null name stops everything; "-web" stops every running application
	 * except web, even when web is unknown; a plain name must be running or
	 * ProcessManagerException is thrown.
	 */
	private void stopApplication(String applicationName) throws ProcessManagerException {
		if (applicationName == null) {
			// stop all applications
			stopAllApplications();
		} else if (applicationName.startsWith("-")) {
			// stop all applications - except
			String excludeApplication = applicationName.substring(1);
			Iterator<Map.Entry<String, ApplicationThread>> iterator = applicationToThreadMap.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, ApplicationThread> entry = iterator.next();
				if (!excludeApplication.equals(entry.getKey())) {
					entry.getValue().endProcess();
					iterator.remove();
				}
			}
		} else {
			if (!applicationToThreadMap.containsKey(applicationName)) {

				if (applicationToCommandLineMap.containsKey(applicationName)) {
					LOG.log(Level.WARNING, "Application " + applicationName + " is not currently running!");
					throw new ProcessManagerException("Application " + applicationName
							+ " is not currently running!");
				} else {
					LOG.log(Level.WARNING, "Unknown application: " + applicationName);
					throw new ProcessManagerException("Unknown application: " + applicationName);
				}
			}

			// endProcess also ends the thread's relaunch loop, and the entry is then removed so
			// the name can be started again.
			applicationToThreadMap.get(applicationName).endProcess();
			applicationToThreadMap.remove(applicationName);
		}
	}

	/**
	 * Removes entries through the iterator while ending each process, which leaves the map empty.
	 */
	private void stopAllApplications() {
		Iterator<Map.Entry<String, ApplicationThread>> iterator = applicationToThreadMap.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, ApplicationThread> entry = iterator.next();
			entry.getValue().endProcess();
			iterator.remove();
		}
	}

	/**
	 * Formats each byte with %02x in lowercase, for example the byte 10 becomes "0a"; transferFile
	 * compares the result with the hash string sent by the client.
	 */
	static String bytesAsHexString(byte[] md5) {
		StringBuilder md5hex = new StringBuilder();
		for (byte b : md5) {
			md5hex.append(String.format("%02x", Integer.valueOf(b)));
		}

		return md5hex.toString();
	}

	/**
	 * Lines ending in "\n" are followed by writeln's own newline, so they produce an empty line.
	 */
	private static void showHelp(MyBufferedWriter out) throws IOException {
		out.writeln("ProcessManager help\n");
		out.writeln("Each command can accept a single parameter, which is normally\n"
				+ "name of an application.");
		out.writeln("For commands such as 'start' and 'stop' no parameter means all\n"
				+ "configured applications are started or stopped.");
		out.writeln("Commands:");
		for (Map.Entry<String, String> entry : helpDescriptions.entrySet()) {
			out.writeln(String.format("    %-15s %s", entry.getKey(), entry.getValue()));
		}
		out.writeln("");
	}

	/**
	 * endProcess and the launch block in runOnce both synchronize on this thread. A stop request
	 * therefore either sees the new process and destroys it, or is seen by runOnce before exec, so
	 * no child is launched.
	 */
	private static class ApplicationThread extends Thread {
		private Process process;
		private volatile boolean stop;
		private String commandLine;
		private ReaderThread errorStreamReader;
		private ReaderThread inputStreamReader;
		/**
		 * True for applications and messages, which relaunch until stopped; false for pre and post
		 * helper commands, which run once.
		 */
		private boolean loop;
		private String preCommandLine;
		private String postCommandLine;

		private ApplicationThread(String commandLine) {
			this(commandLine, null, null);
		}

		private ApplicationThread(String commandLine, boolean loop) {
			this(commandLine, null, null, loop);
		}

		public ApplicationThread(String commandLine, String preCommandLine, String postCommandLine) {
			this(commandLine, preCommandLine, postCommandLine, true);
		}

		private ApplicationThread(String commandLine, String preCommandLine, String postCommandLine,
				boolean loop) {
			this.commandLine = commandLine;
			this.preCommandLine = preCommandLine;
			this.postCommandLine = postCommandLine;
			this.loop = loop;
		}

		public void run() {

			if (loop) {
				// run until stop == true
				while (!stop) {
					runOnce();
				}
			} else {
				runOnce();
			}
		}

		/**
		 * One cycle runs the pre-command, launches the main process, drains its output, waits for
		 * it, runs the post-command, and then pauses before the loop relaunches it. An interrupt
		 * destroys the current process and still runs the post-command. Runtime.exec splits
		 * commandLine on whitespace.
		 */
		private void runOnce() {
			try {
				runPreCommand();

				synchronized (this) {
					if (stop) {
						return;
					}
					LOG.log(Level.FINER, "Running application command: " + commandLine);
					process = Runtime.getRuntime().exec(commandLine);
				}

				// Both streams are drained so the child cannot block on a full pipe; only stderr
				// is logged, and stdout is read and discarded.
				errorStreamReader = new ReaderThread(process.getErrorStream(), true);
				errorStreamReader.start();

				inputStreamReader = new ReaderThread(process.getInputStream(), false);
				inputStreamReader.start();

				process.waitFor();

				// Also reached when endProcess destroyed the process, since that makes waitFor
				// return; the post-command then runs and the loop sees stop.
				stopReaderThreads();
				process = null;
				runPostCommand();

				if (loop) {
					Thread.sleep(SLEEP_BEFORE_RESTART);
				}
			} catch (InterruptedException e) {
				LOG.log(Level.FINER, "Process " + commandLine + " interrupted", e);
				if (process != null) {
					process.destroy();
					stopReaderThreads();
					process = null;
				}
				runPostCommand();

			} catch (IOException e) {
				LOG.log(Level.WARNING, "Exception in running " + commandLine, e);
			}
		}

		private void runPreCommand() {
			if (preCommandLine != null) {
				LOG.log(Level.FINER, "Running pre application command: " + preCommandLine);
				runCommand(preCommandLine, PRE_APPLICATION_TIMEOUT);
			}
		}

		private void runPostCommand() {
			if (postCommandLine != null) {
				LOG.log(Level.FINER, "Running post application command: " + postCommandLine);
				runCommand(postCommandLine, POST_APPLICATION_TIMEOUT);
			}
		}

		/**
		 * Run specified command once and allow it to take at most timeout milliseconds, then end its process.
		 */
		private void runCommand(String commandLine, int timeout) {
			try {
				ApplicationThread thread = new ApplicationThread(commandLine, false);
				thread.start(); // start him!

				thread.join(timeout);

				thread.endProcess();
			} catch (InterruptedException e) {
				// ignored
				LOG.log(Level.FINER, "Command " + commandLine + " interrupted", e);
			}
		}

		/**
		 * Relies on both readers having been created, which runOnce does before any call here.
		 */
		private void stopReaderThreads() {
			if (errorStreamReader.isAlive()) {
				errorStreamReader.stopReading();
			}
			if (inputStreamReader.isAlive()) {
				inputStreamReader.stopReading();
			}
		}

		/**
		 * Sets the flag first, so a loop iteration that has not yet launched its process returns
		 * without exec.
		 */
		public synchronized void endProcess() {
			stop = true;
			if (process != null) {
				process.destroy();
			}
		}
	}

	/**
	 * Copies a child stream until end of stream or until stopReading is called. With log on, it
	 * emits FINER entries at each newline or every 1000 characters. The newline itself starts the
	 * next chunk, so "a\nb\n" logs "a" and then "\nb".
	 */
	private static class ReaderThread extends Thread {
		private InputStream stream;
		private boolean stop;
		private boolean log;
		/**
		 * Guards the close, so run and stopReading never both close the stream.
		 */
		private final Object lock = new Object();

		public ReaderThread(InputStream inputStream, boolean log) {
			this.stream = inputStream;
			this.log = log;
		}

		public void run() {
			try {
				int ch;
				StringBuilder builder = new StringBuilder();
				InputStream in = stream;
				while (in != null && (ch = in.read()) != -1 && !stop) {
					if (log) {
						if (ch == '\n' && builder.length() > 0) {
							LOG.log(Level.FINER, builder.toString());
							builder = new StringBuilder();
						}
						builder.append((char) ch); // append to builder and log if
						// exceeded length
						if (builder.length() > MAX_READER_LINE_LENGTH) {
							LOG.log(Level.FINER, builder.toString());
							builder = new StringBuilder();
						}
					}
				}
				synchronized (lock) {
					if (stream != null) {
						stream.close();
						stream = null;
					}
				}

				LOG.log(Level.FINER, "Reading in ReaderThread finished!");

			} catch (IOException e) {
				// Once stopReading has closed the stream, the resulting read failure is expected
				// and not logged.
				if (!stop) {
					// if stopped already, we closed the stream and no proper
					// error is shown on IOException
					LOG.log(Level.WARNING, "Error reading in ReaderThread!", e);
				}
			}
		}

		/**
		 * Closing the stream unblocks a read in progress, which then fails or returns -1 and ends
		 * run.
		 */
		public void stopReading() {
			stop = true;
			try {
				synchronized (lock) {
					if (stream != null) {
						LOG.log(Level.FINER, "Closing stream in ReaderThread (stopReading called)!");
						stream.close();
						stream = null;
					}
				}
			} catch (IOException e) {
				LOG.log(Level.WARNING, "Error in closing stream in ReaderThread!", e);
			}
		}
	}

	/**
	 * Replaces the logger's handlers with a rotating file log in logs/ that keeps up to 10 files
	 * of 10000000 bytes, appends to existing files, and logs at FINEST. Arguments are -port N,
	 * -conf file and -nostart; unrecognised arguments are skipped one at a time.
	 */
	public static void main(String[] args) {

		for (Handler handler : LOG.getHandlers()) {
			LOG.removeHandler(handler);
		}

		try {
			FileHandler fileHandler = new FileHandler("logs/processmanager%g.log", 10000000, 10, true);
			fileHandler.setFormatter(new SimpleFormatter());
			LOG.addHandler(fileHandler);
		} catch (IOException e) {
			System.err.println("Can't start logger:");
			e.printStackTrace();
		}

		// start logger
		LOG.setLevel(Level.FINEST);

		int port = DEFAULT_PORT;
		String confFileName = DEFAULT_CONF_FILENAME;
		boolean startApps = true;

		// analyze command-line arguments
		int i = 0;
		while (i < args.length) {
			String param = args[i];
			if ("-port".equals(param)) {
				port = Integer.parseInt(args[i + 1]);
				LOG.log(Level.FINER, "Using port " + port);
				i += 2;
			} else if ("-conf".equals(param)) {
				// A -conf with no following value stops argument parsing, and the default file
				// name is kept.
				if (i + 1 >= args.length) {
					LOG.log(Level.SEVERE, "Missing value after -conf");
					break;
				}
				confFileName = args[i + 1];
				LOG.log(Level.FINER, "Using conf file " + confFileName);
				i += 2;
			} else if ("-nostart".equals(param)) {
				startApps = false;
				i++;
			} else {
				i++;
			}
		}

		ProcessManager processManager = new ProcessManager(port, confFileName);
		// In upgrade mode no application is launched at startup, whatever the arguments say.
		processManager.start(startApps && !processManager.isUpgradeMode());
	}

	/**
	 * Holds one parsed line; the parameter is null when the line had no space.
	 */
	private static class CommandAndParameter {
		private String command;
		private String parameter;

		private CommandAndParameter(String command, String parameter) {
			this.command = command;
			this.parameter = parameter;
		}

		public String getCommand() {
			return command;
		}

		public String getParameter() {
			return parameter;
		}

	}

	/**
	 * Its message is appended to the ERROR reply sent to the client.
	 */
	private static class ProcessManagerException extends Exception {
		public ProcessManagerException(String msg) {
			super(msg);
		}
	}

	/**
	 * writeln flushes after every line, so each reply reaches the client immediately rather than
	 * waiting for the buffer to fill.
	 */
	private class MyBufferedWriter extends BufferedWriter {

		public MyBufferedWriter(OutputStreamWriter s) {
			super(s);
		}

		public void writeln(String s) throws IOException {
			write(s + "\n");
			flush();
		}
	}

	public boolean isUpgradeMode() {
		return upgradeMode;
	}

	/**
	 * Only affects the message on later connections and the next startup decision; running
	 * applications are not touched.
	 */
	public void setUpgradeMode(boolean upgradeMode) {
		this.upgradeMode = upgradeMode;
	}
}
