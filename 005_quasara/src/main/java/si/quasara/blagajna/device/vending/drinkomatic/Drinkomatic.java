/*
 * Sends credit and cancel commands for drink products to a vending-machine daemon over TCP, from a
 * single background worker thread. prepare() totals the order's pending quantities per product and
 * rejects any total above 50. It then turns each total into a credit or cancel packet, queued once
 * per unit. The daemon worker blocks on the queue's monitor, takes one packet at a time and sends
 * its commands in order. It feeds each reply back to the packet before asking for the next
 * command, reconnecting lazily and backing off after repeated I/O failures.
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

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.VendingMachineSettingsHelper;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.PreparationLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.util.ObjectUtils;

public class Drinkomatic {
    /**
     * Created on the first getInstance() call; creating it also starts the worker thread.
     */
    private static Drinkomatic instance;
    private static Logger LOG = Logger.getLogger(Drinkomatic.class);
    private Thread thread;
    /**
     * Reused for every reply, so one reply is at most 2048 bytes.
     */
    private byte[] buffer = new byte[2048];

    private Socket socket;
    /**
     * Bounded to 128 packets: producers block in enqueue() once it is full, and only the worker
     * thread takes packets out.
     */
    private final ArrayBlockingQueue<DrinkomaticPacket> packetQueue = new ArrayBlockingQueue<DrinkomaticPacket>(128);
    /**
     * Consecutive I/O failures; reset to 0 after every successful reply and used to decide when
     * the worker sleeps before retrying.
     */
    private int ioErrors = 0;

    /**
     * Worker-thread state: the packet in progress and its current command, cleared once the packet
     * is finished.
     */
    private DrinkomaticPacket packet = null;
    private String command;

    private Drinkomatic() {
        thread = new DrinkomaticThread();
        thread.start();
    }

    /**
     * Checks limits for all products before queuing anything, so an order that fails the check
     * sends nothing to the machine.
     */
    public void prepare(Collection<PreparationLine> pendingLines) {
        // -- check quantities
        Map<CatalogProduct, Integer> drinkomaticQuantitiesMap = new HashMap<CatalogProduct, Integer>();
        for (PreparationLine preparationLine : pendingLines) {
            CatalogProduct catalogProduct = preparationLine.getCatalogProduct();
            // Lines without a product, or whose product has no button indices, are not sent to the
            // machine.
            if (catalogProduct == null || catalogProduct.getDrinkomaticButtonIndices().isEmpty()) {
                continue;
            }
            try {
                // intValueExact throws for fractional amounts and for values outside int range, so
                // such lines add nothing to the total.
                int number = preparationLine.getAmount().intValueExact();
                Integer diff = drinkomaticQuantitiesMap.get(catalogProduct);
                // Sums signed amounts per product, e.g. lines of 3 and -1 for the same drink give
                // a total of 2.
                drinkomaticQuantitiesMap.put(catalogProduct, (diff == null ? 0 : diff) + number);
            } catch (ArithmeticException e) {
                // amounts that are not exact integers are skipped
            }
        }
        for (Map.Entry<CatalogProduct, Integer> entry : drinkomaticQuantitiesMap.entrySet()) {
            if (entry.getValue() > 50) {
                throw new UserException(I18n.i18n("SalesOrder.DrinkomaticCreditLimitExceeded", "Only 50 credits per order are allowed for {0}", new Object[]{entry.getKey().getName()}));
            }
        }


        // -- add or cancel credit for all drinks
        for (CatalogProduct product : drinkomaticQuantitiesMap.keySet()) {
            int number = drinkomaticQuantitiesMap.get(product);
            // A positive total becomes credit. Zero or negative becomes a cancel with the positive
            // count, e.g. -2 cancels 2. A total of 0 yields a count of 0, so no packet is queued.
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
        return VendingMachineSettingsHelper.isDrinkomaticInUse();
    }

    /**
     * A missing daemon port falls back to 0; the method either connects or throws, so it never
     * returns false.
     */
    private boolean connect() throws IOException {
        // The conf file's Drinkomatic.Daemon.host and .port are moved into the workstation.
        socket = new Socket(Workstation.currentWorkstation().getVendingMachineDaemonHost(),
                ObjectUtils.coalesce(Workstation.currentWorkstation().getVendingMachineDaemonPort(), 0));
        // A read in sendCommand that waits longer than 7.5 s throws SocketTimeoutException, which
        // the worker treats like any other I/O error.
        socket.setSoTimeout(7500);
        return true;
    }

    /**
     * The finally block always clears the socket, so the next command reconnects even if close()
     * failed; such a failure also counts as an I/O error.
     */
    private void disconnect() {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            ioErrors++;
            return;
        } finally {
            socket = null;
        }
    }

    private void error(final String errorString) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                UserExceptionDialog.showError(errorString);
            }
        });
    }

    /**
     * Builds one packet with an entry for each non-null button index and its mapped value. When
     * the workstation credits per waiter, the current user's waiter index is added. The same
     * packet is then queued count times.
     */
    public void addProduct(CatalogProduct product, int count, String userDisplayName) {
        Map<Integer, Integer> map = product.getDrinkomaticButtonIndices();
        DrinkomaticPacket packet = new DrinkomaticPacket(product.getName(),
                DrinkomaticPacket.PacketType.CREDIT, userDisplayName);

        for (Integer index : map.keySet()) {
            if (index == null) {
                LOG.error("Null drinkomatic index for " + product.getName());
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
        // Cancelling is skipped entirely unless the organisation unit setting allows it.
        if (!OrganizationUnitSettings.getInstance().isCancelDrinkomaticCredit()) {
            return;
        }

        Map<Integer, Integer> map = product.getDrinkomaticButtonIndices();
        DrinkomaticPacket packet = new DrinkomaticPacket(product.getName(),
                DrinkomaticPacket.PacketType.CANCEL, userDisplayName);

        for (Integer index : map.keySet()) {
            if (index == null) {
                LOG.error("Null drinkomatic index for " + product.getName());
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
     * If interrupted, the copies not yet queued are dropped and only a warning is logged.
     */
    public void enqueue(DrinkomaticPacket packet, int count) {
        try {
            for (int i = 0; i < count; i++) {
                // Blocks while 128 packets are waiting.
                packetQueue.put(packet);
                synchronized (packetQueue) {
                    // Wakes the worker waiting on the queue's monitor; notify() requires holding
                    // that monitor.
                    packetQueue.notify();
                }
            }
        } catch (InterruptedException e) {
            LOG.warn("Interrupted while waiting for a packet", e);
        }
    }

    /**
     * Takes whatever a single read returns as the whole reply, so a reply split across TCP
     * segments is cut short.
     */
    private String sendCommand(String command) throws IOException {
        try {
            socket.getOutputStream().write(command.getBytes("US-ASCII"));
            LOG.debug("[DC] Command sent, waiting for response");

            int size = socket.getInputStream().read(buffer);
            if (size == -1) {
                // A read result of -1 means the daemon closed the connection; turning it into an
                // IOException makes the worker disconnect and reconnect.
                throw new IOException("Socket was closed");
            }
            return new String(buffer, 0, size, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private class DrinkomaticThread extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    synchronized (packetQueue) {
                        do {
                            if (packetQueue.isEmpty()) {
                                // wait() releases the monitor so enqueue() can notify; the loop
                                // polls again because a wake-up can still leave poll() returning
                                // null.
                                packetQueue.wait();
                            }
                            packet = packetQueue.poll();
                        } while (null == packet);
                    }
                } catch (InterruptedException e) {
                    packet = null;
                    continue;
                }

                // On failure the command is not advanced, so the same command is retried after
                // reconnecting until it gets a reply.
                command = packet.first();
                while (command != null) {
                    try {
                        if (socket == null) {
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
                        if (ioErrors >= 3) {
                            try {
                                // The sleep starts from the third consecutive failure. At 3
                                // failures it is max(5000, 60000) = 60 s. It only exceeds a minute
                                // from 15 failures onward, where (15 - 2) * 5000 = 65 s.
                                Thread.sleep(Math.max((ioErrors - 2) * 5000, 60000));
                            } catch (InterruptedException ie) {
                                // ignore
                            }
                        }
                    }
                }
                packet = null;

                synchronized (packetQueue) {
                    // The connection is kept open while more packets wait and is closed only once
                    // the queue is drained.
                    if (packetQueue.isEmpty()) {
                        disconnect();
                    }
                }
            }

        }

        @Override
        public void start() {
            // Daemon thread, so a pending queue does not keep the JVM running at exit.
            setDaemon(true);
            super.start();
        }
    }
}
