/*
 * Holds a packet's command blocks. A command is added to the last block when its sid and address
 * match, and a new block is started otherwise. canAccept predicts the packet size after an
 * addition, so HermesOutputStream can send first when 236 bytes would be exceeded. toHexString
 * joins the encodings of all the blocks.
 */
package si.quasara.mobile.orderman.sol.protocol;

import java.util.LinkedList;

import si.quasara.mobile.orderman.sol.protocol.commands.HermesCommand;

public class HermesPacket {

    private static final int MAX_PACKET_SIZE = 236;

    private LinkedList<HermesCommandBlock> commandBlocks = new LinkedList<>();

    /**
     * A command that joins the last block grows the packet by its own bytes. A command that needs
     * a new block grows it by a 4-byte header plus its bytes. For example, a 230-byte packet
     * accepts a 6-byte command that joins, giving 236, but rejects a 3-byte command that needs a
     * new block, giving 237. An empty packet always accepts.
     */
    public boolean canAccept(HermesCommand command) {
        if (isEmpty()) return true;
        HermesCommandBlock lastBlock = getLastBlock();
        int lengthIncrease = lastBlock.canAcceptCommand(command)
                ? lastBlock.getLengthIncrease(command)
                : new HermesCommandBlock(command).getLength();
        int newPacketLength = getLength() + lengthIncrease;
        return newPacketLength <= MAX_PACKET_SIZE;
    }

    private HermesCommandBlock getLastBlock() {
        return commandBlocks.getLast();
    }

    /**
     * Makes the same choice as canAccept, so the size that was predicted matches what is actually
     * added.
     */
    public void addCommand(HermesCommand command) {
        if (isEmpty()) {
            addBlockWith(command);
        } else {
            HermesCommandBlock lastBlock = getLastBlock();
            if (lastBlock.canAcceptCommand(command)) {
                lastBlock.addCommand(command);
            } else {
                addBlockWith(command);
            }
        }
    }

    private void addBlockWith(HermesCommand command) {
        commandBlocks.add(new HermesCommandBlock(command));
    }

    public boolean isEmpty() {
        return commandBlocks.isEmpty();
    }

    public String toHexString() {
        StringBuilder sbuf = new StringBuilder();
        for (HermesCommandBlock block : commandBlocks) {
            sbuf.append(block.toHexString());
        }
        return sbuf.toString();
    }

    /**
     * Re-encodes every block on each call, so the cost of canAccept grows with the packet size.
     */
    private int getLength() {
        return toHexString().length() / 2;
    }

    /**
     * Clears the blocks in place so the same packet object can be reused.
     */
    public void reset() {
        commandBlocks.clear();
    }

}
