/*
 * Groups consecutive Hermes commands that share a service id and an address, and encodes them as
 * one block. A block is a service id byte, a length byte, an address word, and then the hex of
 * each command. The first command sets the sid and address, and every later command must match
 * them; canAcceptCommand tests this without throwing.
 */
package si.quasara.mobile.orderman.sol.protocol;

import java.util.LinkedList;
import java.util.List;

import si.quasara.common.util.ByteUtils;
import si.quasara.mobile.orderman.sol.protocol.commands.HermesCommand;

public class HermesCommandBlock {

    private List<HermesCommand> commands = new LinkedList<>();

    public HermesCommandBlock(HermesCommand command) {
        addCommand(command);
    }

    public void addCommand(HermesCommand command) {
        assertCommandHasCorrectSidAndAddress(command);
        commands.add(command);
    }

    /**
     * An empty block accepts any command. The constructor always adds one command, so getSid and
     * getAddr have a first element to read once the block exists.
     */
    private void assertCommandHasCorrectSidAndAddress(HermesCommand command) {
        if (commands.isEmpty()) return;
        if (getSid() != command.getSid()) {
            throw new IllegalArgumentException("The sid is not same as in previous commands (" + getSid() + " != " + command.getSid() + ")");
        }
        if (getAddr() != command.getAddr()) {
            throw new IllegalArgumentException("The address is not same as in previous commands (" + getAddr() + " != " + command.getAddr() + ")");
        }
    }

    public boolean canAcceptCommand(HermesCommand command) {
        try {
            assertCommandHasCorrectSidAndAddress(command);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private int getSid() {
        return commands.get(0).getSid();
    }

    private int getAddr() {
        return commands.get(0).getAddr();
    }

    /**
     * The length byte counts the two address bytes plus the command data. For example, two
     * commands of 3 bytes each give 6 data bytes and a length of 8, and the whole block takes 1 +
     * 1 + 2 + 6 = 10 bytes.
     */
    public String toHexString() {
        StringBuilder sbuf = new StringBuilder();
        for (HermesCommand command : commands) {
            sbuf.append(command.toHexString());
        }
        int dataLength = sbuf.length() / 2;
        return
            ByteUtils.intToHex(getSid()) +
            ByteUtils.intToHex(2 + dataLength) +
            HermesCommand.encodeWord(getAddr()) +
            sbuf.toString();
    }

    /**
     * Rebuilds the whole encoding every time it is called.
     */
    public int getLength() {
        return toHexString().length()/2;
    }

    /**
     * The header already exists, so adding a command grows the block only by that command's own
     * bytes.
     */
    public int getLengthIncrease(HermesCommand command) {
        return command.toHexString().length()/2;
    }
}
