/*
 * Lists the instruction types exchanged with the device, each holding its instruction byte and
 * that byte as the hex text used on the driver command line.
 */
package si.quasara.mobile.orderman.command.output;

/**
 * Vse oblike sporočil do/od Ordermana.
 */
public enum OutputCommandType {
    
    ASCII_SCREEN_INSTR((byte)0x10),
    MACRO_DEFINE((byte)0x2C),
    ACK_INSTR((byte)0x40),
    NAK_INSTR((byte)0x41),
    RESET_ORDERMAN_INSTR((byte)0X65),
    ROUTER_CMD_INSTR((byte)0X70),
    GET_VERSION_INSTR((byte)0xF6),
    HERMES_COMMAND((byte)0x08);
    
    public final byte b;
    public final String instructionCode;
    
    OutputCommandType(int b) {
        this.b = (byte)b;
        // The mask b & 0xFF undoes the sign of the byte cast, so 0xF6 becomes "f6" and not
        // "fffffff6"; the text is unpadded, so 0x08 gives "8".
        this.instructionCode = Integer.toHexString(b & 0xFF);
    }
    
    public byte getByte() {
        return b;
    }
    
}
