/*
 * Decides whether a host answers, first with InetAddress.isReachable and, if that fails, by
 * running the system ping command once, printing each result to standard output. Both attempts use
 * the same 200 ms limit, and an interrupted wait counts as unreachable.
 */
package si.quasara.adyen.terminal.common.network;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

public class ReachabilityCheck {


	public static final int PING_TIMEOUT_MS = 200;

	public boolean isReachable(InetAddress addressToCheck) throws IOException {
		if (addressToCheck.isReachable(PING_TIMEOUT_MS)) {
			System.out.println("Is " + addressToCheck.getHostAddress() + " reachable = " + true);
			return true;
		}

		// fall back to the system ping command
		try {
			boolean reachable = ping(addressToCheck);
			System.out.println("Is " + addressToCheck.getHostAddress() + " reachable = " + reachable);
			return reachable;
		} catch (InterruptedException e) {
			System.out.println("Is " + addressToCheck.getHostAddress() + " reachable = " + false);
			return false;
		}
	}

	private boolean ping(InetAddress host) throws IOException, InterruptedException {
		boolean windows = System.getProperty("os.name").toLowerCase().contains("win");

		// Windows ping takes -n for the request count and other systems take -c; either way
		// exactly one request is sent.
		ProcessBuilder processBuilder = new ProcessBuilder("ping", windows ? "-n" : "-c", "1", host.getHostAddress());
		Process proc = processBuilder.start();
		try {
			// The result is true when the ping process exits successfully within 200 ms.
			return proc.waitFor(PING_TIMEOUT_MS, TimeUnit.MILLISECONDS) && proc.exitValue() == 0;
		} finally {
			// The process is killed and its streams closed whether or not it finished, so a ping
			// that outlasts the timeout does not keep running.
			proc.destroyForcibly();
			proc.getInputStream().close();
			proc.getErrorStream().close();
			proc.getOutputStream().close();
		}
	}

}
