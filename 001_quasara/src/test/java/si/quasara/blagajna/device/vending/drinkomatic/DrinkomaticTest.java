package si.quasara.blagajna.device.vending.drinkomatic;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import si.quasara.blagajna.common.Configuration;

/**
 * The drink dispenser's credit command, as the driver sends it to the dispenser daemon named in the
 * .conf file; a socket on this machine stands in for the daemon.
 */
public class DrinkomaticTest {

    @Test
    public void creditForAButtonIsSentInTheDispensersProtocol() throws Exception {
        try (ServerSocket daemon = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            daemon.setSoTimeout(10000);
            File conf = File.createTempFile("drinkomatic", ".conf");
            conf.deleteOnExit();
            try (FileWriter writer = new FileWriter(conf)) {
                writer.write("Drinkomatic.Daemon.host=127.0.0.1\nDrinkomatic.Daemon.port=" + daemon.getLocalPort() + "\n");
            }
            Configuration.load(conf);

            DrinkomaticPacket packet = new DrinkomaticPacket("Beer", DrinkomaticPacket.PacketType.CREDIT, "waiter");
            packet.addCredit(7, 2);
            Drinkomatic.getInstance().enqueue(packet);

            try (Socket connection = daemon.accept()) {
                connection.setSoTimeout(10000);
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[9];
                int read = 0;
                while (read < buffer.length) {
                    read += in.read(buffer, read, buffer.length - read);
                }
                // Amount, then button, four digits each.
                assertEquals("K00020007", new String(buffer, "US-ASCII"));
                connection.getOutputStream().write("R".getBytes("US-ASCII"));
            }
        }
    }
}
