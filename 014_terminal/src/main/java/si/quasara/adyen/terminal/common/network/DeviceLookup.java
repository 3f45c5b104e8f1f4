package si.quasara.adyen.terminal.common.network;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * <p>
 * Service used to find an IP address for specific MAC address or vice versa.
 * </p>
 * <p>
 * Looking for IP address will pick reachable devices (by ping and arp) from given
 * subnet and try to find device with given MAC address.
 * </p>
 */
public class DeviceLookup {

	/**
	 * Number of threads to execute device lookup.
	 */
	public static final int NUMBER_OF_EXECUTORS = 12;
	private final ArpTable arpTable;
	private final ReachabilityCheck reachabilityCheck;

	public DeviceLookup() {
		this(new ArpTable(), new ReachabilityCheck());
	}

	public DeviceLookup(ArpTable arpTable, ReachabilityCheck reachabilityCheck) {
		this.arpTable = arpTable;
		this.reachabilityCheck = reachabilityCheck;
	}

	/**
	 * Finds IP address corresponding to a given MAC address, looking through reachable
	 * devices in a given subnet.
	 * @param macAddress
	 * @param subnet network address of scanned subnet
	 * @return IP address corresponding to the given MAC address
	 * @throws IOException
	 * @throws NotFoundException if MAC address can not be found within given subnet
	 */
	public InetAddress findByMacAddress(String macAddress, String subnet) throws IOException, NotFoundException {
		// A cached ARP entry avoids scanning the subnet at all.
		InetAddress foundInArpTable = arpTable.findIp(macAddress);
		if (foundInArpTable != null) {
			return foundInArpTable;
		}

		ExecutorService pool = Executors.newFixedThreadPool(NUMBER_OF_EXECUTORS);
		List<Future<Boolean>> executing = new ArrayList<>();
		try {
			// subnet must end with a dot. For "192.168.1." this checks .1 to .253; .254 is not
			// checked.
			for (int i = 1; i < 254; i++) {
				InetAddress addressToCheck = InetAddress.getByName(subnet + i);
				executing.add(submitIsReachableCheck(addressToCheck, pool));

			}

			// The ping results are ignored. Pinging fills the ARP table, which is polled every 400
			// ms until all checks finish.
			while (hasPendingTask(executing)) {
				InetAddress foundIp = arpTable.findIp(macAddress);
				if (foundIp != null) {
					return foundIp;
				}
				Thread.sleep(400);
			}
			InetAddress foundIp = arpTable.findIp(macAddress);
			if (foundIp != null) {
				return foundIp;
			}
		} catch (InterruptedException e) {
			// An interrupt ends the lookup as an unchecked exception. The finally block still
			// stops the pool.
			throw new RuntimeException(e);
		} finally {
			// This runs on every exit, including an early return, so no scan threads keep running.
			for (Future<Boolean> task : executing) {
				task.cancel(true);
			}
			pool.shutdownNow();
		}
		throw new NotFoundException();
	}

	private boolean hasPendingTask(List<Future<Boolean>> executing) {
		for (Future<Boolean> future : executing) {
			// A cancelled or failed future counts as done.
			if (!future.isDone()) {
				return true;
			}
		}
		return false;
	}

	private Future<Boolean> submitIsReachableCheck(final InetAddress address, ExecutorService pool) {
		Future<Boolean> checkFuture = pool.submit(() -> {
			return reachabilityCheck.isReachable(address);
		});
		return checkFuture;
	}

	public String findMacByIp(InetAddress ipAddress) throws IOException, NotFoundException {
		// Pinging first lets the ARP table hold an entry for this address.
		if (!reachabilityCheck.isReachable(ipAddress)) {
			throw new NotFoundException();
		}
		String macAddress = arpTable.findMac(ipAddress);
		if (macAddress == null) {
			throw new NotFoundException();
		} else {
			return macAddress;
		}
	}

}
