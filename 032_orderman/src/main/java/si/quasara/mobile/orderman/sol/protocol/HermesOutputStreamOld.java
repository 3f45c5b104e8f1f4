/*
 * Builds Hermes packets directly as hex strings instead of through HermesPacket. Commands with the
 * same service id and address build up in block. A change of sid or address closes the block into
 * packet together with its header. length tracks an estimated packet size, which is checked
 * against MAX_PACKET_LENGTH to decide when to flush, and a null command or close also flushes.
 */
package si.quasara.mobile.orderman.sol.protocol;

import si.quasara.common.util.ByteUtils;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.output.OutputCommand;
import si.quasara.mobile.orderman.command.output.OutputCommandType;
import si.quasara.mobile.orderman.sol.protocol.commands.HermesCommand;

public class HermesOutputStreamOld {

    public static final int MAX_PACKET_LENGTH = 236;

    private int ordermanId;

    /**
     * A value of -1 means no block is open, and appendBlockToPacket sets them back to -1.
     */
    private int sid = -1;
    private int address = -1;

    private StringBuilder packet = new StringBuilder(2*MAX_PACKET_LENGTH);
    private StringBuilder block = new StringBuilder(2*MAX_PACKET_LENGTH);
    /**
     * This is the running byte estimate that is compared with MAX_PACKET_LENGTH, and flush sets it
     * to 1.
     */
    private int length = 0;

    public HermesOutputStreamOld(int ordermanId) {
        this.ordermanId = ordermanId;
    }

    public void send(HermesCommand command) {

        if (command == null) {
            flush();
            return;
        }

        int sid = command.getSid();
        int address = command.getAddr();
        int commandByte = command.getCommand();
        String payload = command.getPayload();

        // delta is one command byte, plus 4 header bytes when a new block starts, plus the payload
        // bytes. For example, a new block with a 3-byte payload gives 1 + 4 + 3 = 8.
        int delta = 1;
        if (sid != this.sid || address != this.address) {
            delta += 4;
        }
        delta += payload.length()/2;

        // When the command belongs to the open block but would overflow, flush closes both the
        // block and the packet. The sid and address are then restored so the command continues in
        // a fresh block, and 4 bytes are added for that block's header.
        if (sid == this.sid && address == this.address) {
            if (length + delta > MAX_PACKET_LENGTH) {
                flush();
                // need to account for new packet header size
                length += 4;
                this.sid = sid;
                this.address = address;
            }
        } else {
            // flush current block and check if data will fit into single packet
            appendBlockToPacket();
            if (length + delta > MAX_PACKET_LENGTH) {
                // packet would exceed limit - new packet must be emited
                flush();
            }

            this.sid = sid;
            this.address = address;
        }

        block.append(ByteUtils.intToHex(commandByte));
        block.append(payload);
        length += delta;
    }

    /**
     * Writes the header as sid, then length (block bytes + 2 address bytes), then the address
     * word. Nothing happens when no block is open.
     */
    private void appendBlockToPacket() {
        if (sid == -1) return;

        packet.append(ByteUtils.intToHex(sid));
        packet.append(ByteUtils.intToHex(block.length()/2 + 2));
        packet.append(HermesCommand.encodeWord(address));
        packet.append(block.toString());

        sid = -1;
        address = -1;
        block = new StringBuilder(MAX_PACKET_LENGTH);
    }

    /**
     * Closes any open block before sending, and does nothing if the packet is still empty.
     */
    public void flush() {
        appendBlockToPacket();
        if (packet.length() == 0) return;
        sendPacket(packet.toString());
        packet = new StringBuilder(MAX_PACKET_LENGTH);
        length = 1;
    }

    protected void sendPacket(String packetData) {
        OutputCommand command = new OutputCommand(ordermanId, OutputCommandType.HERMES_COMMAND, "00" + packetData);
        CommandQueue.sendOutput(command, "Hermes");
    }

    public void close() {
        flush();
    }
}
