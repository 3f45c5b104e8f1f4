/*
 * Drives the vending-machine driver against a loopback ServerSocket that answers in the dispenser
 * daemon's place. Each test starts a database and points the current workstation at the socket's
 * host and port before it enqueues anything, because the driver connects to the address the
 * workstation names. The test then accepts the connection, reads each nine-byte command and
 * answers it with R. The @After method drops the database after every test.
 */
package si.quasara.blagajna.device.vending.drinkomatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.testsupport.ProgramDatabase;

/**
 * The drink dispenser's credit command, as the driver sends it to the dispenser daemon named in the
 * workstation's settings; a socket on this machine stands in for the daemon.
 */
public class DrinkomaticTest {

    @After
    public void dropDatabase() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void creditForAButtonIsSentInTheDispensersProtocol() throws Exception {
        try (ServerSocket daemon = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            daemon.setSoTimeout(10000);
            ProgramDatabase.start("t_drinkomatic_" + System.currentTimeMillis());
            Workstation.currentWorkstation().setVendingMachineDaemonHost("127.0.0.1");
            Workstation.currentWorkstation().setVendingMachineDaemonPort(daemon.getLocalPort());

            DrinkomaticPacket packet = new DrinkomaticPacket("Beer", DrinkomaticPacket.PacketType.CREDIT, "waiter");
            // The expected command shows what these numbers become: 2 is written as the amount
            // 0002 and 7 as the button 0007.
            packet.addCredit(7, 2);
            Drinkomatic.getInstance().enqueue(packet);

            try (Socket connection = daemon.accept()) {
                connection.setSoTimeout(10000);
                InputStream in = connection.getInputStream();
                // One command is nine bytes: K followed by two four-digit fields. For addCredit(7,
                // 2) this gives K, 0002, 0007.
                byte[] buffer = new byte[9];
                int read = 0;
                // read can return fewer bytes than requested, so the loop keeps filling from the
                // current offset until all nine bytes are in.
                while (read < buffer.length) {
                    read += in.read(buffer, read, buffer.length - read);
                }
                // Amount, then button, four digits each.
                assertEquals("K00020007", new String(buffer, "US-ASCII"));
                // The command is answered with R, as the daemon would answer it.
                connection.getOutputStream().write("R".getBytes("US-ASCII"));
            }
        }
    }

    @Test
    public void anOrderOfMoreCreditsThanTheQueueHoldsIsAllSent() throws Exception {
        try (ServerSocket daemon = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            daemon.setSoTimeout(10000);
            ProgramDatabase.start("t_drinkomatic_" + System.currentTimeMillis());
            Workstation.currentWorkstation().setVendingMachineDaemonHost("127.0.0.1");
            Workstation.currentWorkstation().setVendingMachineDaemonPort(daemon.getLocalPort());

            final DrinkomaticPacket packet = new DrinkomaticPacket("Beer", DrinkomaticPacket.PacketType.CREDIT, "waiter");
            packet.addCredit(7, 1);
            // Three drinks of 50 credits each, as the order hands them on: 150 commands, more than
            // the 128 that the queue holds.
            Thread till = new Thread() {
                @Override
                public void run() {
                    for (int i = 0; i < 3; i++) {
                        // Each call hands on the same packet for 50 commands, so the three calls
                        // make 150 commands in all.
                        Drinkomatic.getInstance().enqueue(packet, 50);
                    }
                }
            };
            // As a daemon thread, the enqueuing thread does not keep the JVM alive if an enqueue
            // never returns.
            till.setDaemon(true);
            till.start();

            // The driver may open more than one connection, so accept is called again until 150
            // commands have been answered.
            int sent = 0;
            while (sent < 150) {
                try (Socket connection = daemon.accept()) {
                    connection.setSoTimeout(10000);
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[9];
                    // Each command read is answered with R and counted. Counting stops at 150 even
                    // while the connection stays open.
                    while (sent < 150 && in.read(buffer) > 0) {
                        connection.getOutputStream().write("R".getBytes("US-ASCII"));
                        sent++;
                    }
                }
            }
            // The enqueuing thread ends only after its third enqueue returns. If it is still alive
            // after ten seconds, some commands were never taken and the test fails.
            till.join(10000);
            assertFalse(till.isAlive());
        }
    }
}
