/*
 * Buffers Hermes commands in a packet for one device and sends the packet as a HERMES_COMMAND
 * output. Sending happens when the next command would push the packet past its limit, or on flush
 * or close. Passing null to send flushes the packet.
 */
package si.quasara.mobile.orderman.sol.protocol;

import org.apache.log4j.Logger;

import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.output.OutputCommand;
import si.quasara.mobile.orderman.command.output.OutputCommandType;
import si.quasara.mobile.orderman.sol.protocol.commands.HermesCommand;

public class HermesOutputStream {

    private static final Logger LOG = Logger.getLogger(HermesOutputStream.class);

    public static final int MAX_PACKET_LENGTH = 236;

    private int ordermanId;

    private HermesPacket packet = new HermesPacket();

    public HermesOutputStream(int ordermanId) {
        this.ordermanId = ordermanId;
    }

    /**
     * Send the command or flush the packet if the command is null
     */
    public void send(HermesCommand command) {
        if (command == null) {
            flush();
            return;
        }

        LOG.info("Sending command: " + command);

        // The full packet is sent before the command is added, so the command starts a fresh
        // packet. A command that is larger than the limit on its own is still added, because
        // canAccept always returns true for an empty packet.
        if (!packet.canAccept(command)) {
            sendAndResetPacket(packet);
        }
        packet.addCommand(command);
    }

    public void flush() {
        // An empty packet is never sent.
        if (packet.isEmpty()) return;
        sendAndResetPacket(packet);
    }

    protected void sendAndResetPacket(HermesPacket packet) {
        sendPacket(packet.toHexString());
        // The packet is cleared after sending, so this same object is reused for the next
        // commands.
        packet.reset();
    }

    protected void sendPacket(String packetData) {
        // Puts one zero byte in front of the packet hex and queues the command under the "Hermes"
        // label.
        OutputCommand command = new OutputCommand(ordermanId, OutputCommandType.HERMES_COMMAND, "00" + packetData);
        CommandQueue.sendOutput(command, "Hermes");
    }

    public void close() {
        flush();
    }
}
