/*
 * Starts the room-control application in one of three modes chosen by the first argument. "scan"
 * probes one COM port for devices and appends their addresses to rooms.properties. "emulate" runs
 * the GUI against an emulated device controller, and anything else runs it against the Casi
 * controller over RS-485 buses. Before the GUI is built, main installs the global singletons in
 * this order: exception handler, booking manager, event persister factory, then hardware handler.
 * The nested bus manager maps COM ports to opened buses and back, and it uses the room manager as
 * its address-to-port lookup.
 */
package si.quasara.roomster;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import si.quasara.roomster.gui.RoomsterForm;
import si.quasara.roomster.gui.emulator.DeviceControllerEmulator;
import si.quasara.roomster.gui.emulator.DeviceControllerEmulatorDialog;
import si.quasara.roomster.model.HardwareHandler;
import si.quasara.roomster.model.RoomManager;
import si.quasara.roomster.model.booking.BookingManager;
import si.quasara.roomster.model.booking.PersistentBookingManager;
import si.quasara.roomster.model.device.DeviceAddressToComPortMapper;
import si.quasara.roomster.model.device.casi.CasiBus;
import si.quasara.roomster.model.device.casi.CasiBusManager;
import si.quasara.roomster.model.device.casi.CasiDeviceController;
import si.quasara.roomster.model.device.casi.CasiRS485Bus;
import si.quasara.roomster.model.device.casi.RS485Bus;
import si.quasara.roomster.model.device.casi.command.BroadcastAddressCommand;
import si.quasara.roomster.model.device.casi.response.InputStreamResponseSource;
import si.quasara.roomster.model.device.casi.response.Response;
import si.quasara.roomster.persistance.DiskPersister;
import si.quasara.roomster.persistance.EventPersisterFactory;

public class Roomster {
    private static final Logger LOG = Logger.getLogger(Roomster.class);
    /**
     * Set only in emulate mode; main checks it after the frame is shown to decide whether to open
     * the emulator dialog.
     */
    private static DeviceControllerEmulator deviceControllerEmulator;

    public static void main(String[] args) {
        System.setProperty("swing.aatext", "true");
        System.setProperty("swing.boldMetal", "false");
        // Installed first so that an uncaught failure in any later startup step, such as opening
        // ports, reaches the error dialog and exit path.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
        if (args.length > 0 && "scan".equals(args[0])) {
            if (args.length > 1) {
                String comPort = args[1];
                scanBus(comPort);
            } else {
                System.out.println("Usage example: roomster scan COM9");
            }
            // Scan mode returns before the booking, persistence and hardware singletons or any GUI
            // are created.
            return;
        }
        boolean emulationEnabled = args.length > 0 && "emulate".equals(args[0]);
        BookingManager.setInstance(new PersistentBookingManager(new DiskPersister("bookings.dat")));
        EventPersisterFactory.setInstance(new EventPersisterFactory.DiskEventPersisterFactory());
        if (emulationEnabled) {
            deviceControllerEmulator = new DeviceControllerEmulator();
            HardwareHandler.configureInstanceWith(deviceControllerEmulator);
        } else {
            HardwareHandler.configureInstanceWith(createCasiDeviceController());
        }
        JFrame frame = createMainFrame();
        frame.setVisible(true);
        if (deviceControllerEmulator != null) {
            DeviceControllerEmulatorDialog dialog = createEmulatorDialog(deviceControllerEmulator, frame);
            dialog.setVisible(true);
        }
    }

    private static void scanBus(String comPort) {
        try {
            LOG.info("Scanning bus on " + comPort + " for devices... This will take 17 seconds!");
            RS485Bus bus = new RS485Bus(comPort);
            List<String> addresses = new ArrayList<String>();
            try {
                long start = System.currentTimeMillis();
                // Listens for a fixed 17-second window, and each pass recomputes the elapsed time
                // from start so the receive timeout shrinks; for example, after 5000 ms the next
                // call waits at most 12000 ms.
                for (long timePassed = 0; timePassed < 17000; timePassed = System.currentTimeMillis() - start) {
                    // The broadcast goes out when no time has elapsed, as on the first pass;
                    // otherwise null is passed so the bus only waits for further replies.
                    byte[] commandBytes = timePassed == 0 ? new BroadcastAddressCommand().getBytes() : null;
                    byte[] responseBytes = bus.sendAndReceive(commandBytes, 17000 - timePassed);
                    // Each non-null reply is parsed as one response, and its address is recorded
                    // in hex; for example, address 26 becomes "1a".
                    if (responseBytes != null) {
                        InputStreamResponseSource responseSource = new InputStreamResponseSource(new ByteArrayInputStream(responseBytes));
                        Response response = responseSource.readResponse();
                        String hexAddress = Integer.toHexString(response.getAddress());
                        addresses.add(hexAddress);
                        LOG.info("Found device at address " + hexAddress);
                    }
                }
            } finally {
                // Closed in finally so the port is released even if a reply fails to parse.
                bus.close();
            }
            LOG.info("Writing to rooms.properties... Please change all ###'s to actual room numbers");
            // Opened in append mode, so each scan adds a new block after any earlier content
            // instead of replacing the file.
            PrintWriter writer = new PrintWriter(new FileWriter("rooms.properties", true));
            try {
                writer.println("# Devices scanned on com port " + comPort + " on " + new Date());
                for (String address : addresses) {
                    writer.println(address + "=" + comPort + "," + address);
                }
                writer.println("-----------------------------");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static CasiDeviceController createCasiDeviceController() {
        // The room manager acts as the address-to-port mapper for the bus manager, and polling
        // starts before the controller is handed to the hardware handler.
        CasiDeviceController casiDeviceController = new CasiDeviceController(RoomManager.getInstance(), new MyCasiBusManager(RoomManager.getInstance()));
        casiDeviceController.startPolling();
        return casiDeviceController;
    }

    private static DeviceControllerEmulatorDialog createEmulatorDialog(DeviceControllerEmulator deviceControllerEmulator, JFrame frame) {
        DeviceControllerEmulatorDialog dialog = new DeviceControllerEmulatorDialog(frame, deviceControllerEmulator);
        // Disposing instead of exiting means that closing the emulator dialog leaves the main
        // frame running.
        dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        dialog.pack();
        return dialog;
    }

    private static JFrame createMainFrame() {
        JFrame frame = new JFrame("Quasara Roomster");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(new RoomsterForm());
        frame.setSize(600, 300);
        // A null argument centres the frame on the screen.
        frame.setLocationRelativeTo(null);
        return frame;
    }

    /**
     * Opens one RS-485 bus per COM port that the mapper lists, once, at construction. The two maps
     * give lookups in both directions between a port name and its bus.
     */
    private static class MyCasiBusManager implements CasiBusManager {

        private Map<String, CasiBus> comPortToCasiBusMap = new HashMap<String, CasiBus>();
        private Map<CasiBus, String> casiBusToComPortMap = new HashMap<CasiBus, String>();
        private DeviceAddressToComPortMapper deviceAddressToComPortMapper;

        private MyCasiBusManager(DeviceAddressToComPortMapper deviceAddressToComPortMapper) {
            this.deviceAddressToComPortMapper = deviceAddressToComPortMapper;
            openComPorts();
        }

        private void openComPorts() {
            for (String comPort : deviceAddressToComPortMapper.getComPorts()) {
                CasiRS485Bus casiRS485Bus = new CasiRS485Bus(new RS485Bus(comPort));
                comPortToCasiBusMap.put(comPort, casiRS485Bus);
                casiBusToComPortMap.put(casiRS485Bus, comPort);
            }
        }

        @Override
        public CasiBus getCasiBus(int deviceAddress) {
            String comPort = deviceAddressToComPortMapper.deviceAddressToComPort(deviceAddress);
            // Returns null when the address's port has no bus in the map.
            return comPortToCasiBusMap.get(comPort);
        }

        @Override
        public Collection<? extends CasiBus> getCasiBuses() {
            // Returns a fresh set, so callers cannot change the manager's map through it.
            return new HashSet<CasiBus>(comPortToCasiBusMap.values());
        }

        @Override
        public List<Integer> getDeviceAddresses(CasiBus casiBus) {
            String comPort = casiBusToComPortMap.get(casiBus);
            // Reverse lookup: the bus gives its port, then the mapper lists the device addresses
            // on that port.
            return deviceAddressToComPortMapper.getDeviceAddresses(comPort);
        }
    }

    private static class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            LOG.fatal("Caught exception", e);
            // Shows the possibly reworded message in a blocking Slovenian error dialog that points
            // to the log file, then exits with status 1; a null message is shown as "null".
            JOptionPane.showMessageDialog(null, "Zgodila se je napaka: " + replaceMessageIfNeeded(e.getMessage()) + ".\nVe\u010d informacij je v log datoteki.", "Napaka", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        private String replaceMessageIfNeeded(String message) {
            // Matches both the bare text and the form prefixed by java.io.IOException and replaces
            // either with a disconnection notice; any other message, including null, passes
            // through unchanged.
            if ("No error in readByte".equals(message) || "java.io.IOException: No error in readByte".equals(message)) {
                return "USB device was disconnected";
            }
            return message;
        }
    }
}
