package si.quasara.adyen.terminal.common.network;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ReachabilityCheckService {

	public static final int DEFAULT_PERIOD = 10;

	/**
	 * Two threads are shared by all scheduled checks.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
	private ReachabilityCheck reachabilityCheck;
	private static ReachabilityCheckService instance;


	private ReachabilityCheckService() {
		reachabilityCheck = new ReachabilityCheck();
	}

	public static ReachabilityCheckService getInstance() {
		// The single instance is created on first use.
		if (instance == null) {
			instance = new ReachabilityCheckService();
		}
		return instance;
	}

	/**
	 * Will run check on scheduler with default period (@link ReachabilityCheckService#DEFAULT_PERIOD).
	 * @param ip
	 */
	public void scheduleCheck(InetAddress ip) {
		scheduleCheck(ip, DEFAULT_PERIOD);
	}

	/**
	 * Will run check on scheduler with period.
	 * @param ip
	 * @param seconds period in seconds
	 */
	public void scheduleCheck(InetAddress ip, int seconds) {
		// The first check runs after one period, then repeats every period until the scheduler
		// stops.
		scheduler.scheduleAtFixedRate(() -> {
			try {
				reachabilityCheck.isReachable(ip);
			} catch (IOException e) {
			}
		}, seconds, seconds, TimeUnit.SECONDS);
	}

}
