/*
 * Sends drinkomatic credit and cancel packets to a daemon over TCP from one background thread.
 * Callers turn order lines or products into packets and put them on a bounded queue. The worker
 * takes one packet at a time, sends each of its commands in turn and hands every reply back to the
 * packet. The socket is opened on demand, kept while more packets wait, and closed when the queue
 * is empty; a failed command is retried on a new socket, with a pause of at least a minute once
 * three I/O errors occur in a row.
 */
package si.quasara.blagajna.device.vending.drinkomatic;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.PreparationLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;

public class Drinkomatic {
	
	private static Drinkomatic instance;
	
	private static Logger LOG = Logger.getLogger(Drinkomatic.class);
	
	private Thread thread;
	/**
	 * Receive buffer reused for every reply, so one read takes at most 2048 bytes.
	 */
	private byte[] buffer = new byte[2048];
	private Socket socket;
	/**
	 * Holds at most 128 packets, and put blocks the caller once it is full. Its monitor also
	 * carries the wait and notify between callers and the worker.
	 */
	private final ArrayBlockingQueue<DrinkomaticPacket> packetQueue = new ArrayBlockingQueue<DrinkomaticPacket>(128);
	/**
	 * Counts consecutive I/O failures; a successful command resets it, and its value sets the
	 * retry pause.
	 */
	private int ioErrors = 0;
	
	/**
	 * Current packet and command, written and read by the worker thread.
	 */
	private DrinkomaticPacket packet = null;
	private String command;

	/**
	 * Starts the worker as soon as the single instance is created.
	 */
	private Drinkomatic() {
		thread = new DrinkomaticThread();
		thread.start();
	}
	
	/**
	 * Nets the amounts per product over lines whose product has drinkomatic buttons, then queues
	 * credits for positive totals and cancels for the rest. Example: +3 and -1 of one product give
	 * 2 and one addProduct with count 2, and -2 gives cancelProduct with count 2. A total of 0
	 * goes to cancelProduct with count 0, which queues nothing.
	 */
	public void prepare(Collection<PreparationLine> pendingLines) {
		Map<CatalogProduct, Integer> drinkomaticQuantitiesMap = new HashMap<CatalogProduct, Integer>();
		
		// Summarize quantities for each product
		for (PreparationLine preparationLine : pendingLines) {
			CatalogProduct catalogProduct = preparationLine.getCatalogProduct();
			if (catalogProduct == null) {
				continue;
			}
			if (catalogProduct.getDrinkomaticButtonIndices().isEmpty()) {
				continue;
			}
			try {
				// Consider values that fit in an integer
				int number = preparationLine.getAmount().intValueExact();
				Integer diff = drinkomaticQuantitiesMap.get(catalogProduct);
				drinkomaticQuantitiesMap.put(catalogProduct, (diff == null ? 0 : diff) + number);
			} catch (ArithmeticException e) {
				// amount is not an exact integer
			}
		}
		
		for (Map.Entry<CatalogProduct, Integer> entry : drinkomaticQuantitiesMap.entrySet()) {
			// Every product is checked before anything is queued, so a single total above 50
			// rejects the whole order; negative totals have no limit.
			if (entry.getValue() > 50) {
				throw new UserException(I18n.i18n("SalesOrder.DrinkomaticCreditLimitExceeded", "Only 50 credits per order are allowed for {0}", entry.getKey().getName()));
			}
		}
		
		for (CatalogProduct product : drinkomaticQuantitiesMap.keySet()) {
			int number = drinkomaticQuantitiesMap.get(product);
			if (number > 0) {
				addProduct(product, number, User.currentUser().getPublicName());
			} else {
				cancelProduct(product, -number, User.currentUser().getPublicName());				
			}
		}
	}
	
	public static Drinkomatic getInstance() {
		if (instance == null) {
			instance = new Drinkomatic();
		}
		return instance;
	}
	
	public static boolean inUse() {
		return OrganizationUnitSettings.getInstance().isDrinkomaticInUse();
	}
	
	private boolean connect() throws IOException {
		LOG.debug("[DC] Connect");
		// Host and port come from configuration, with port 0 when the port is unset. The 7.5 s
		// read timeout turns a silent daemon into an IOException that the worker retries.
		socket = new Socket(Configuration.getProperty("Drinkomatic.Daemon.host"), Configuration.getIntProperty("Drinkomatic.Daemon.port", 0));
		socket.setSoTimeout(7500);
		return true;
	}

	/**
	 * Always clears socket so the worker reconnects before its next command.
	 */
	private void disconnect() {
		if (socket == null)
			return;
		
		try {
			LOG.debug("[DC] Disconnect");
			socket.close();
		} catch (IOException e) {
			/* A failed close counts as an I/O error. */
			ioErrors++;
		} finally {
			socket = null;
		}
	}

	/**
	 * Shows the message on the Swing event thread, so it can be called from the worker.
	 */
	private void error(final String errorString) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				UserExceptionDialog.showError(errorString);
			}
		});
	}
	
	private class DrinkomaticThread extends Thread {

		@Override
		public void run() {
			while (true) {
				try {
					synchronized (packetQueue) {
						// The queue is polled again after every wake-up, so a spurious wake or a
						// queue already emptied just leads to another wait.
						do {
							if(packetQueue.isEmpty()) {
								packetQueue.wait();
							}
							packet = packetQueue.poll();
						} while (packet == null);
					}
				} catch (InterruptedException e) {
					// An interrupt while waiting drops the wait and starts the pass over.
					packet = null;
					continue;
				}
				command = packet.first();
				while (command != null) {
					try {
						if(socket == null || socket.isClosed()) {
							connect();
						}
						LOG.debug("[DC] Command: " + command);
						String response = sendCommand(command);
						LOG.debug("[DC] Response: " + response);
						packet.response(response);
						command = packet.next();
						ioErrors = 0;
					} catch (IOException e) {
						disconnect();
						ioErrors++;
						LOG.error("[DC] Exception caught (#" + ioErrors + "): " + e.getMessage(), e);
						if(ioErrors >= 3) {
							try {
								// The pause is never shorter than 60 s: at 3 errors, max(5000,
								// 60000) gives 60000 ms, and it exceeds a minute only from 15
								// errors on, with 65000 ms.
								Thread.sleep(Math.max((ioErrors-2)*5000, 60000));
							} catch (InterruptedException e1) {
								/* We were interrupted, don't bother. */
							}
						}
					}
				}
				packet = null;
				// Keeping the socket while packets remain saves a reconnect between them.
				synchronized (packetQueue) {
					if(packetQueue.isEmpty()) {
						disconnect();
					}
				}
			}
		}

		@Override
		public void start() {
			// Runs as a daemon so the worker does not keep the JVM alive at exit.
			setDaemon(true);
			super.start();
		}
	}

	/**
	 * Builds one credit packet with an entry for every non-null button index of the product, using
	 * the waiter form when the workstation credits per waiter, then queues that same packet count
	 * times.
	 */
	public void addProduct(CatalogProduct product, int count, String userDisplayName) {
		Map<Integer, Integer> map = product.getDrinkomaticButtonIndices();
		DrinkomaticPacket packet = new DrinkomaticPacket(product.getName(), DrinkomaticPacket.PacketType.CREDIT, userDisplayName);
		for (Integer index : map.keySet()) {
			if (index == null) {
				LOG.error("Null drinkomatic index for " + product.getName());
				/* skip this index */
				continue;
			}
			if (Workstation.currentWorkstation().isDrinkomaticCreditForWaiter()) {
				packet.addCreditForWaiter(index, map.get(index), User.currentUser().getDmWaiterIndex());
			} else {
				packet.addCredit(index, map.get(index));
			}
		}
		
		enqueue(packet, count);
	}
	
	public void cancelProduct(CatalogProduct product, int count, String userDisplayName) {
		// When cancelling is turned off in the organization unit settings, the call does nothing.
		if (!OrganizationUnitSettings.getInstance().isCancelDrinkomaticCredit()) {
			return;
		}
		
		Map<Integer, Integer> map = product.getDrinkomaticButtonIndices();
		DrinkomaticPacket packet = new DrinkomaticPacket(product.getName(), DrinkomaticPacket.PacketType.CANCEL, userDisplayName);
		for (Integer index : map.keySet()) {
			if (index == null) {
				LOG.error("Null drinkomatic index for " + product.getName());
				/* skip this index */
				continue;
			}
			if (Workstation.currentWorkstation().isDrinkomaticCreditForWaiter()) {
				packet.cancelCreditForWaiter(index, map.get(index), User.currentUser().getDmWaiterIndex());
			} else {
				packet.cancelCredit(index, map.get(index));
			}
		}
		
		enqueue(packet, count);
	}
	
	public void enqueue(DrinkomaticPacket packet) {
		enqueue(packet, 1);
	}

	/**
	 * Each put may block while 128 packets are queued, and the notify after each put wakes the
	 * worker. An interrupt stops the remaining copies: an interrupt during the third of five puts
	 * leaves two queued.
	 */
	public void enqueue(DrinkomaticPacket packet, int count) {
		try {
			for (int i = 0; i < count; i++) {
				packetQueue.put(packet);
				synchronized (packetQueue) {
					packetQueue.notify();
				}
			}
		} catch (InterruptedException e) {
			// Interrupted while waiting for space in the queue
			LOG.warn("Interrupted while waiting for a packet", e);
		}
	}

	/**
	 * Writes the command as ASCII and returns what one read delivers, up to 2048 bytes; end of
	 * stream becomes an IOException so the worker reconnects.
	 */
	private String sendCommand(String command) throws IOException {
		try {
			socket.getOutputStream().write(command.getBytes("US-ASCII"));
			LOG.debug("[DC] Command sent, waiting for response");
			int size = socket.getInputStream().read(buffer);
			if (size == -1) {
				throw new IOException("Socket was closed");
			}
			return new String(buffer, 0, size, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support US-ASCII, so this branch is not expected to run.
			throw new RuntimeException(e);
		}
	}

}
