package si.quasara.roomster.model.device.casi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import gnu.io.NoSuchPortException;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.roomster.model.device.casi.command.BroadcastAddressCommand;

/**
 * Roomster's bus opens its port through the serial library's native part: a port that no device
 * holds is answered by the library, not by a missing native library.
 */
public class RS485BusTest {

    private static String silentPort;
    private static Process silentBus;

    /** A pseudo-terminal pair by socat, where one end is a port with no device on it. */
    @BeforeClass
    public static void startSilentBus() throws Exception {
        silentPort = new File(Files.createTempDirectory("rs485").toFile(), "ttyBus").getPath();
        System.setProperty("gnu.io.rxtx.SerialPorts", silentPort);
        try {
            silentBus = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + silentPort,
                    "pty,raw,echo=0,link=" + silentPort + "Device").start();
        } catch (java.io.IOException e) {
            return;
        }
        for (int i = 0; i < 50 && !new File(silentPort).exists(); i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopSilentBus() {
        if (silentBus != null) {
            silentBus.destroy();
        }
    }

    @Test(timeout = 10000)
    public void silentBusGivesNoReplyWhenItsTimeIsUp() throws Exception {
        assumeTrue(new File(silentPort).exists());
        RS485Bus bus = new RS485Bus(silentPort);
        try {
            assertNull(bus.sendAndReceive(new BroadcastAddressCommand().getBytes(), 300));
        } finally {
            bus.close();
        }
    }

    @Test
    public void portWithNoDeviceIsAnsweredByTheSerialLibrary() {
        try {
            new RS485Bus("/dev/ttyNoBus0");
            fail("The port opened");
        } catch (RuntimeException e) {
            assertEquals("Cannot open COM port /dev/ttyNoBus0", e.getMessage());
            assertTrue(e.getCause() instanceof NoSuchPortException);
        }
    }
}
