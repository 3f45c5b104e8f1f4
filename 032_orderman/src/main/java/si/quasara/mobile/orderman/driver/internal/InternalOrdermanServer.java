/*
 * Drives Orderman handhelds over one serial port: it opens the configured device, runs a startup
 * handshake with the router, then passes incoming telegrams to a Client object for each serial
 * number and outgoing commands to a background Sender. During startup, packets are polled without
 * blocking from a PacketReader. Once a HOST_LOGIN_INSTR arrives, networkInitialized starts the
 * Sender thread and a reader thread that blocks on the reader forever. Each Client acknowledges
 * accepted telegrams and queues them in receivedPackets, where readCommand takes them as text.
 * Every write goes through the synchronized sendPacket, so bytes from the Sender, the reader
 * thread and the startup code never interleave.
 */
package si.quasara.mobile.orderman.driver.internal;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.TooManyListenersException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;
import si.quasara.common.util.CheckSumCalculator;
import si.quasara.common.util.NativeLibraryUtils;
import si.quasara.common.util.StopWatch;
import si.quasara.mobile.orderman.OrdermanServer;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.input.InputCommandType;
import si.quasara.mobile.orderman.command.output.OutputCommand;
import si.quasara.mobile.orderman.command.output.OutputCommandType;
import si.quasara.mobile.orderman.util.Escape;

public class InternalOrdermanServer extends OrdermanServer {

    /**
     * Single data byte of a ROUTER_CMD_INSTR telegram that selects the router action: reset here,
     * serial-number query below.
     */
    private static final byte ROUTER_CMD_INSTR_SUBCOMMAND_SYSTEM_RESET = 0x00;
    private static final byte ROUTER_CMD_INSTR_SUBCOMMAND_GET_BASE_STATIONS_SNR = (byte) 0x81;

    /**
     * Returned as is by getStatus; nothing in this class changes it.
     */
    private Status status = new Status();
    private static final Logger LOG = Logger.getLogger(InternalOrdermanServer.class);
    /**
     * A concurrent map because the reader thread adds Clients through getClient while the Sender
     * iterates values() and callers of sendCommand look them up; entries are dropped on a
     * WAIT_FOR_POWER_ON NAK.
     */
    private Map<Integer, Client> idToClientMap = new ConcurrentHashMap<Integer, Client>();
    /**
     * Both streams are replaced each time initSerialPortAndStreams reopens the port.
     */
    private BufferedInputStream in;
    private BufferedOutputStream out;
    /**
     * Unbounded queue of accepted telegrams: Client.processReceivedPacket offers to it and
     * readPacket takes from it.
     */
    private LinkedBlockingDeque<OrdermanTelegramPacket> receivedPackets = new LinkedBlockingDeque<OrdermanTelegramPacket>();
    /**
     * Null until networkInitialized runs, so Client.sendCommand and processNak need startup to
     * have finished.
     */
    private Sender sender;
    private SerialPort serialPort;

    /**
     * First data byte of a NAK telegram; any other value makes processNak throw.
     */
    private static final byte NAK_REASON_BUFFER_FULL = 0x01;
    private static final byte NAK_REASON_SAME_TEL_NR = 0x02;
    private static final byte NAK_REASON_ORDERMAN_BUFFER_FULL = 0x03;
    private static final byte NAK_REASON_WAIT_FOR_POWER_ON = 0x06;

    /**
     * Numbers the startup telegrams. sendStartupPacket raises it after each send, and only its low
     * 8 bits go on the wire through the byte cast.
     */
    private int startupTelegramNumber;

    private static final int DEFAULT_BAUD_RATE = 57600;

    /**
     * Routes by serial number, creating a Client for a device not seen before.
     */
    private void processReceivedPacket(OrdermanTelegramPacket packet) throws IOException {
        LOG.info("Received packet " + packet);
        Client client = getClient(packet);
        client.processReceivedPacket(packet);
    }

    private void sendAckFor(OrdermanTelegramPacket packet) {
        sendPacket(packet.createAckPacket());
    }

    private Client getClient(OrdermanTelegramPacket packet) {
        return getClient(packet.getSerialNumber());
    }

    /**
     * The first packet or command for a serial number registers a new Client with fresh telegram
     * counters; a Client removed after a NAK is recreated the same way.
     */
    private Client getClient(int serialNumber) {
        Client client = idToClientMap.get(serialNumber);
        if (client == null) {
            client = new Client();
            idToClientMap.put(serialNumber, client);
        }
        return client;
    }



    /**
     * Synchronized on the server so a whole frame is written before another thread can write. The
     * flush sends it at once, and the IOException is rethrown unchecked so callers need no throws
     * clause.
     */
    private synchronized void sendPacket(OrdermanTelegramPacket packet)  {
        try {
            LOG.info("Sending packet  " + packet);
            out.write(packet.toBytes());
            out.flush();
        } catch(IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Runs the native-library setup before touching CommPortIdentifier, then only logs the ports
     * it finds; the port actually opened comes from orderman.device.
     */
    private static void initComPorts() {
        NativeLibraryUtils.enableNativeLibraryLoadingFromClassPath();

        Enumeration enumeration = CommPortIdentifier.getPortIdentifiers();

        if(enumeration == null || !enumeration.hasMoreElements() ) {
            LOG.warn("NO COM PORTS FOUND!");
        }
        else {
            while(enumeration.hasMoreElements()) {
                CommPortIdentifier commPortIdentifier = (CommPortIdentifier) enumeration.nextElement();
                LOG.info("Found port: "+commPortIdentifier.getName() + " (type: " + commPortIdentifier.getPortType() + ")" );
            }
        }

    }

    /**
     * Blocks inside simpleStartup until a host login arrives. Any exception is rethrown unchecked,
     * so this never returns false.
     */
    @Override
    protected boolean start() {
        try {
            initComPorts();
            simpleStartup(null);
            return true;
        } catch (Exception e ) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tries each baud rate with the single checksum calculator and repeats the whole list until
     * tryConnecting succeeds.
     */
    private void advancedStartup() throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, IOException, TooManyListenersException {
        startupTelegramNumber = 0;

        while(true) {
            int[] bauds = {
                    9600,
                    19200,
                    57600,
                    115200
            };


            for(int baudRate: bauds) {
                CheckSumCalculator[] checkSumCalculators = new CheckSumCalculator[] {
                        new Inverted16ChecksumCalculator(),
                };
                for(CheckSumCalculator checkSumCalculator: checkSumCalculators) {
                    if(tryConnecting(baudRate, checkSumCalculator)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reopens the port at baudRate, sends the serial-number query and polls. The stopwatch is
     * never restarted: an ACK at 400 ms raises the limit to 10000 ms counted from the start, not
     * 10000 ms more. On timeout it closes the port and returns false.
     */
    private boolean tryConnecting(int baudRate, CheckSumCalculator checkSumCalculator) throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, IOException, TooManyListenersException {
        LOG.info("Trying to connect with baudRate " + baudRate + " and " + checkSumCalculator.getClass().getSimpleName());
        initSerialPortAndStreams(baudRate);
        PacketReader packetReader = new PacketReader(serialPort, in);

        try {
            LOG.info("Sending GET_BASE_STATIONS_SNR request");
            sendGetBaseStationsSerialNumbersPacket();

            boolean ackAlreadyReceived = false;
            StopWatch stopWatch = StopWatch.startNewStopWatch();
            // wait briefly for the ACK, then longer for the router's reply
            while(stopWatch.getTime() < (ackAlreadyReceived ? 10000 : 600)) {

                OrdermanTelegramPacket packet = packetReader.readPacketWithoutBlocking();


                if(packet == null) {
                    sleep10();
                }
                else {

                    LOG.info("Received packet " + packet);

                    // After the ACK only XMT_ROUTER_INSTR is acted on; before it only an ACK is,
                    // and every other packet is just logged.
                    if(ackAlreadyReceived) {
                        if(packet.getInputCommandType() == InputCommandType.XMT_ROUTER_INSTR) {
                            sendPacket(packet.createAckPacket());

                            int routerSerialNumber = packet.getSerialNumber();
                            LOG.info("Sending SYSTEM_RESET request");
                            sendStartupPacket(new OrdermanTelegramPacket(routerSerialNumber, (byte) startupTelegramNumber, OutputCommandType.ROUTER_CMD_INSTR, new byte[] {ROUTER_CMD_INSTR_SUBCOMMAND_SYSTEM_RESET}));

                            LOG.info("FIRST PHASE FINISHED! STARTING SECOND PHASE!");
                            // startupPhaseTwo reopens the port with the configured baud rate; if
                            // it finds no login in time, polling here goes on until the stopwatch
                            // runs out.
                            if(startupPhaseTwo()) {
                                return true;
                            }
                        }
                    }
                    else if(packet.isAck()) {
                        ackAlreadyReceived = true;
                    }
                }
            }

            serialPort.close();
            LOG.info("Finished trying to connect at " + baudRate);
            return false;
        } finally {
            // Runs on success too: phase two built its own PacketReader, and that one stays
            // running.
            packetReader.stop();
        }
    }

    /**
     * Addressed to serial number 0 and, like every startup telegram, uses and advances
     * startupTelegramNumber.
     */
    private void sendGetBaseStationsSerialNumbersPacket() {
        LOG.info("Sending GET_BASE_STATIONS_SNR request");

        sendStartupPacket(new OrdermanTelegramPacket(0, (byte) startupTelegramNumber, OutputCommandType.ROUTER_CMD_INSTR, new byte[] {ROUTER_CMD_INSTR_SUBCOMMAND_GET_BASE_STATIONS_SNR}));
    }

    /**
     * Each round sends the query only while the router is unknown, then polls for up to 3000 ms.
     * XMT_ROUTER_INSTR records the router and breaks out at once to send a reset; HOST_LOGIN_INSTR
     * ends startup. Once the router is known, every later round that times out just resends the
     * reset, with a new telegram number each time.
     */
    private void simpleStartup(Integer routerSerialNumber) throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, IOException, TooManyListenersException {

        initSerialPortAndStreams(Configuration.getIntProperty("orderman.baudRate", DEFAULT_BAUD_RATE));
        PacketReader packetReader = new PacketReader(serialPort, in);

        while(true) {
            if (routerSerialNumber==null) {
                sendGetBaseStationsSerialNumbersPacket();
            }

            StopWatch stopWatch = StopWatch.startNewStopWatch();

            while (stopWatch.getTime() < 3000) {
                OrdermanTelegramPacket packet = packetReader.readPacketWithoutBlocking();


                if (packet == null) {
                    sleep10();
                } else {
                    LOG.info("Received packet " + packet);

                    if (packet.getInputCommandType() == InputCommandType.XMT_ROUTER_INSTR) {
                        routerSerialNumber = packet.getSerialNumber();
                        break;
                    } else if (packet.getInputCommandType() == InputCommandType.HOST_LOGIN_INSTR) {
                        // The login packet was already taken from packetReader, so it is passed to
                        // its Client here; the reader thread started just before only sees the
                        // packets after it.
                        networkInitialized(packetReader);
                        processReceivedPacket(packet);
                        return;
                    }

                }
            }

            if (routerSerialNumber != null) {
                LOG.info("Sending reset command");
                sendStartupPacket(new OrdermanTelegramPacket(routerSerialNumber.intValue(), (byte) startupTelegramNumber, OutputCommandType.ROUTER_CMD_INSTR, new byte[]{ROUTER_CMD_INSTR_SUBCOMMAND_SYSTEM_RESET}));
            }

        }
    }

    /**
     * The counter rises only after the write, so the packet carries the value it had before.
     */
    private void sendStartupPacket(OrdermanTelegramPacket telegramPacket) {
        sendPacket(telegramPacket);
        startupTelegramNumber++;
    }

    /**
     * Both threads loop with no exit condition. The reader thread prints any exception, including
     * the unchecked ones from sendPacket and processNak, and goes on reading.
     */
    private void networkInitialized(final PacketReader packetReader) {
        sender = new Sender();
        sender.start();


        new Thread() {
            public void run() {
                while(true) {
                    try {
                        OrdermanTelegramPacket packet = packetReader.readPacket();
                        processReceivedPacket(packet);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    /**
     * Waits up to 10000 ms for HOST_LOGIN_INSTR and acknowledges it directly instead of passing it
     * to a Client, so no Client's incoming counter moves for it.
     */
    private boolean startupPhaseTwo() throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, IOException, TooManyListenersException {
        LOG.info("In startup phase two!");
        initSerialPortAndStreams(Configuration.getIntProperty("orderman.baudRate", DEFAULT_BAUD_RATE));
        PacketReader packetReader = new PacketReader(serialPort, in);
        
        StopWatch stopWatch = StopWatch.startNewStopWatch();
        
        while (stopWatch.getTime()<10000) {
            OrdermanTelegramPacket packet = packetReader.readPacketWithoutBlocking();
            
            if(packet == null) {
                sleep10();
            }
            else {
                LOG.info("Received packet: " + packet);

                if(packet.getInputCommandType() == InputCommandType.HOST_LOGIN_INSTR) {
                    sendPacket(packet.createAckPacket());
                    networkInitialized(packetReader);
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * The 10 ms poll interval used by every startup loop; an interrupt is printed and swallowed.
     */
    private void sleep10() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the previous port before reopening the same device, so any PacketReader built on the
     * old stream is stale; each caller builds a new one right after this.
     */
    private void initSerialPortAndStreams(int baudRate) throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, IOException, TooManyListenersException {
        if(serialPort != null) {
            LOG.info("Closing serial port");
            serialPort.close();
        }
        serialPort = openSerialPort(baudRate);
        in = new BufferedInputStream(serialPort.getInputStream());
        out = new BufferedOutputStream(serialPort.getOutputStream());
    }

    /**
     * Opens orderman.device with a 2000 ms open timeout, 8 data bits and 1 stop bit, with parity
     * and flow control set to 0, which the javax.comm/RXTX API defines as none.
     */
    private SerialPort openSerialPort(int baudRate) throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException {
        String comPort = Configuration.getProperty("orderman.device");

        LOG.info("Opening serial port " + comPort + " at BAUD rate " + baudRate);
        CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPort);
        SerialPort serialPort = (SerialPort) portId.open("OrdermanDriver", 2000);
        serialPort.setSerialPortParams(baudRate, 8, 1, 0);
        serialPort.setFlowControlMode(0);
        serialPort.enableReceiveThreshold(1);
        serialPort.notifyOnDataAvailable(true);
        return serialPort;
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean restart() {
        return false;
    }

    @Override
    public boolean isShuttingDown() {
        return false;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /**
     * Blocks until a telegram is queued. The & 0xff keeps (byte) 0x81 from turning into FFFFFF81,
     * and Integer.toHexString adds no padding, so instruction 0x0A prints as "A".
     */
    @Override
    public String readCommand() throws IOException {
        OrdermanTelegramPacket packet = readPacket();
        return "receivedtele "
                + packet.getSerialNumber() + " "
                + Integer.toHexString(packet.getInstructionCode() & 0xff).toUpperCase() + " "
                + Escape.toHex(packet.getData(), 0, packet.getData().length).toUpperCase();
    }

    /**
     * Blocks on the queue; an interrupt is rethrown unchecked.
     */
    private OrdermanTelegramPacket readPacket() {
        try {
            return receivedPackets.take();
        } catch(InterruptedException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void closeInput() throws IOException {
    }

    /**
     * datagram is a hex string; the Client numbers the telegram and queues it for the Sender.
     */
    @Override
    public void sendCommand(OutputCommand outputCommand, String datagram) throws IOException {
        Client client = getClient(outputCommand.ordermanID);
        client.sendCommand(outputCommand, datagram);
    }

    /**
     * Two hex characters per byte, with the byte index i passed to InputCommand.fromHex; an odd
     * trailing character is dropped, so "0A1" gives one byte.
     */
    private static byte[] convertHexStringToByteArray(String datagram) {
        byte[] buf = new byte[datagram.length()/2];
        for(int i=0; i < buf.length; i++) {
            buf[i] = (byte) InputCommand.fromHex(datagram, i);
        }
        return buf;
    }

    /**
     * State for one handheld. The incoming counter drops repeated telegrams. The outgoing queue
     * works stop-and-wait: only its head is sent, and it is resent until a matching ACK removes
     * it.
     */
    private class Client {
        private TelegramNumber incomingTelegramNumber = new TelegramNumber();
        private TelegramNumber outgoingTelegramNumber = new TelegramNumber();
        private LinkedBlockingDeque<OrdermanTelegramPacket> packetsToSend = new LinkedBlockingDeque<OrdermanTelegramPacket>();

        /**
         * The packet takes the current outgoing number, and the counter is raised after queueing.
         * Waking the Sender needs sender to be set.
         */
        public void sendCommand(OutputCommand outputCommand, String datagram) {
            OrdermanTelegramPacket packet = new OrdermanTelegramPacket(
                    outputCommand.ordermanID,
                    outgoingTelegramNumber.asByte(),
                    outputCommand.outputCommandType,
                    convertHexStringToByteArray(datagram));
            packetsToSend.add(packet);
            sender.newPacketAvailable();
            outgoingTelegramNumber.increase();
        }

        /**
         * Only peeks, so the head stays queued until processAck or processNak removes it; the
         * Sender calls this once per pass for every Client.
         */
        public void sendNextPacket() {
            OrdermanTelegramPacket packet = packetsToSend.peek();
            if(packet != null) {
                long now = System.currentTimeMillis();
                if(maySendPacket(packet, now)) {
                    packet.lastSendAttemptTimestamp = now;
                    sendPacket(packet);
                }
            }
        }

        // resend at most once per second until acknowledged
        private boolean maySendPacket(OrdermanTelegramPacket packet, long now) {
            return packet.lastSendAttemptTimestamp == null || packet.lastSendAttemptTimestamp + 1000 < now;
        }

        /**
         * An ACK that does not match the head by serial, type and telegram number is ignored.
         */
        public void processAck(OrdermanTelegramPacket ackPacket) {
            OrdermanTelegramPacket packet = packetsToSend.peek();
            if(packet != null && packet.isAckOrNakPacketForYou(ackPacket)) {
                packetsToSend.remove();
            }
        }

        /**
         * Buffer-full reasons clear the timestamp and wake the Sender, so the head is resent on
         * the next pass without waiting a second. SAME_TEL_NR is handled exactly like an ACK.
         * WAIT_FOR_POWER_ON drops the whole Client with its queue. An unknown reason throws to the
         * reader thread.
         */
        public void processNak(OrdermanTelegramPacket nakPacket) {
            OrdermanTelegramPacket packet = packetsToSend.peek();
            if(packet != null && packet.isAckOrNakPacketForYou(nakPacket)) {
                byte reason = nakPacket.getData()[0];
                switch(reason) {
                    case NAK_REASON_BUFFER_FULL:
                    case NAK_REASON_ORDERMAN_BUFFER_FULL:
                        packet.lastSendAttemptTimestamp = null;
                        sender.newPacketAvailable();
                        break;
                    case NAK_REASON_SAME_TEL_NR:
                        processAck(nakPacket);
                        break;
                    case NAK_REASON_WAIT_FOR_POWER_ON:
                        idToClientMap.remove(nakPacket.getSerialNumber());
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown NAK reason: " + reason);
                }
            }
        }

        /**
         * Compares the byte forms, so numbering wraps the same way on both sides.
         */
        private boolean isExpected(OrdermanTelegramPacket packet) {
            return packet.getTelegramNumber() == incomingTelegramNumber.asByte();
        }

        /**
         * POWER_ON resets the counter before the check, so the power-on telegram is checked
         * against the reset value. With 5 expected, telegram 5 is acked, queued and the counter
         * moves to 6; a repeated 5 is acked again, so the device stops resending, but it is
         * dropped with a warning. XMT_ROUTER_INSTR is accepted whatever its number and still moves
         * the counter.
         */
        private void processReceivedPacket(OrdermanTelegramPacket packet) {
            if(packet.isAck()) {
                processAck(packet);
            }
            else if(packet.isNak()) {
                processNak(packet);
            }
            else {
                if(packet.getInputCommandType() == InputCommandType.ORDERMAN_POWER_ON_INSTR) {
                    incomingTelegramNumber.reset();
                }

                if(isExpected(packet) || packet.getInputCommandType()==InputCommandType.XMT_ROUTER_INSTR) {
                    sendAckFor(packet);
                    incomingTelegramNumber.increase();
                    receivedPackets.offer(packet);
                }
                else {
                    sendAckFor(packet);
                    LOG.warn("Invalid telegram number: " + packet.getTelegramNumber() + "; expected: " + incomingTelegramNumber.asByte());
                }
            }
        }
    }

    /**
     * Each pass offers every Client one send, then waits up to 100 ms or until notified, so the
     * one-second resend check runs at most about 100 ms late.
     */
    private class Sender extends Thread {
        public void run() {
            while(true) {
                for(Client client: idToClientMap.values()) {
                    client.sendNextPacket();
                }

                waitForPackets();
            }
        }

        private synchronized void waitForPackets() {
            try {
                wait(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Synchronized because notifyAll requires holding the monitor that waitForPackets waits
         * on.
         */
        public synchronized void newPacketAvailable() {
            notifyAll();
        }
    }
}
