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

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.PreparationLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.util.ObjectUtils;

/**
 * Drinkomat connection handling client.
 * 
 */
public class Drinkomatic {
	
	static private Drinkomatic instance;
	private static Logger LOG = Logger.getLogger(Drinkomatic.class);
	private Thread thread;
	private byte[] buffer = new byte[2048];
	private Socket socket;
	private final ArrayBlockingQueue<DrinkomaticPacket> packetQueue = new ArrayBlockingQueue<DrinkomaticPacket>(128);
	private int ioErrors = 0;
	private DrinkomaticPacket packet = null;
	private String command;
	
	private Drinkomatic() {
		thread = new DrinkomaticThread();
		thread.start();
	}
	

	/**
	 * Credit or cancel all drinkomatic products for the pending preparation lines.
	 */
	public void prepare(Collection<PreparationLine> pendingLines) {
		/*
		 * Sum all preparation lines per CatalogProduct.
		 */

		Map<CatalogProduct, Integer> drinkomaticQuantitiesMap = new HashMap<CatalogProduct, Integer>();
		for(PreparationLine preparationLine : pendingLines) {
			
			CatalogProduct catalogProduct = preparationLine.getCatalogProduct();
			
			if(catalogProduct == null || catalogProduct.getDrinkomaticButtonIndices().isEmpty())
				continue;
			
			try {
				int number = preparationLine.getAmount().intValueExact();
				Integer diff = drinkomaticQuantitiesMap.get(catalogProduct);
				drinkomaticQuantitiesMap.put(catalogProduct,
						(diff == null ? 0 : diff) + number);
			} catch (ArithmeticException e) {
				// non-integer amounts are skipped
			}
		}
		
		// Check if max sales item count exceeded
		for(java.util.Map.Entry<CatalogProduct, Integer> entry
				: drinkomaticQuantitiesMap.entrySet()) {
			if(entry.getValue() > 50)
				throw new UserException(I18n.i18n(
						"SalesOrder.DrinkomaticCreditLimitExceeded",
						"Only 50 credits per order are allowed for {0}",
						entry.getKey().getName()));
		}

		/*
		 * Send credit or cancel commands to drinkomatic.
		 */
		for(CatalogProduct product : drinkomaticQuantitiesMap.keySet()) {
			int number = drinkomaticQuantitiesMap.get(product);
			if(number > 0)
				addProduct(product, number, User.currentUser().getPublicName());
			else
				cancelProduct(product, -number, User.currentUser().getPublicName());
		}
	}


	/**
	 * Get the singleton instance.
	 */
	static public Drinkomatic getInstance() {
		if(instance == null)
			instance = new Drinkomatic();
		return instance;
	}

	/**
	 * Create a connect to drinkomatic daemon.
	 * 
	 */
	private boolean connect() throws IOException {
		LOG.debug("[DC] Connect");
		socket = new Socket(Workstation.currentWorkstation()
				.getVendingMachineDaemonHost(), ObjectUtils.coalesce(Workstation
				.currentWorkstation().getVendingMachineDaemonPort(), 0));
		socket.setSoTimeout(7500);
		return true;
	}

	/**
	 * Close the connection to the drinkomatic daemon.
	 * 
	 */
	private void disconnect() {
		if(socket == null)
			return;

		try {
			LOG.debug("[DC] Disconnect");
			socket.close();
		} catch (IOException e) {
			ioErrors++;
		} finally {
			socket = null;
		}
	}

	/**
	 * Display the error to user.
	 */
	private void error(final String errorString) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				UserExceptionDialog.showError(errorString);
			}
		});
	}

	/**
	 * Add a product into the queue of requests to drinkomatic.
	 */
	public void addProduct(CatalogProduct product, int count, String userDisplayName) {
		Map<Integer, Integer> map = product.getDrinkomaticButtonIndices();
		DrinkomaticPacket packet = new DrinkomaticPacket(product.getName(),
				DrinkomaticPacket.PacketType.CREDIT, userDisplayName);
		for(Integer index : map.keySet()) {
			if(index == null) {
				LOG.error("Null drinkomatic index for " + product.getName());
				continue;
			}
			if(Workstation.currentWorkstation().isDrinkomaticCreditForWaiter())
				packet.addCreditForWaiter(index, map.get(index), User
						.currentUser().getDmWaiterIndex());
			else
				packet.addCredit(index, map.get(index));
		}

		enqueue(packet, count);
	}
	
	public void cancelProduct(CatalogProduct product, int count, String userDisplayName) {
		if(!OrganizationUnitSettings.getInstance().isCancelDrinkomaticCredit())
			return;
		
		Map<Integer, Integer> map = product.getDrinkomaticButtonIndices();
		DrinkomaticPacket packet = new DrinkomaticPacket(product.getName(),
				DrinkomaticPacket.PacketType.CANCEL, userDisplayName);
		for(Integer index : map.keySet()) {
			if(index == null) {
				LOG.error("Null drinkomatic index for " + product.getName());
				continue;
			}
			if(Workstation.currentWorkstation().isDrinkomaticCreditForWaiter())
				packet.cancelCreditForWaiter(index, map.get(index), User
						.currentUser().getDmWaiterIndex());
			else
				packet.cancelCredit(index, map.get(index));
		}

		enqueue(packet, count);
	}

	/**
	 * Add a DrinkomaticPacket for processing.
	 */
	public void enqueue(DrinkomaticPacket packet) {
		enqueue(packet, 1);
	}
	
	public void enqueue(DrinkomaticPacket packet, int count) {
		try {
			for(int i = 0 ; i < count ; i++) {
				packetQueue.put(packet);
				synchronized(packetQueue) {
					packetQueue.notify();
				}
			}
		} catch (InterruptedException e) {
			LOG.warn("Interrupted while waiting for a packet", e);
		}
	}

	/**
	 * Write a command to drinkomatic using the current socket and read the result.
	 */
	private String sendCommand(String command) throws IOException {
		try {
			// writing
			socket.getOutputStream().write(command.getBytes("US-ASCII"));
			
			LOG.debug("[DC] Command sent, waiting for response");
	
			// reading
			int size = socket.getInputStream().read(buffer);
			if(size == -1)
				throw new IOException("Socket was closed");
			return new String(buffer, 0, size, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// US-ASCII is always supported => rethrow wrapped in a RuntimeException
			throw new RuntimeException(e);
		}
	}

	/**
	 * Drinkomatic communication thread.
	 */
	private class DrinkomaticThread extends Thread {
		@Override
		public void run() {
			while(true) {
				try {
					synchronized(packetQueue) {
						do {
							if(packetQueue.isEmpty())
								packetQueue.wait();
							packet = packetQueue.poll();
						} while (packet == null);
					}
				} catch (InterruptedException e) {
					packet = null;
					continue;
				}

				// packet successfully pulled from the queue - send all its commands
				command = packet.first();
				
				while (command != null) {
					try {
						// connect to the daemon if needed
						if(socket == null || socket.isClosed())
							connect();
							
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
						
						// After repeated IO errors, back off with a growing delay of at most a minute.
						if(ioErrors >= 3) {
							try {
								Thread.sleep(Math.min((ioErrors-2)*5000, 60000));
							} catch (InterruptedException ie) {
								// ignore the error, retry will happen anyway
							}
						}
							
					} catch (Exception ex) {
						LOG.error("[DC] Exception caught" , ex);
						command = null;
					}
				}
				
				// after we're done with the curr packet, we disconnect from the daemon
				packet = null; // mark the packet as processed

				synchronized (packetQueue) {
					if (packetQueue.isEmpty())
						disconnect();
				}
			}
		}

		@Override
		public void start() {
			setDaemon(true);
			super.start();
		}
	}

}
