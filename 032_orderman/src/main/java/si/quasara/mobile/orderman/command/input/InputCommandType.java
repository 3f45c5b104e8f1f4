package si.quasara.mobile.orderman.command.input;

import si.quasara.common.util.ByteUtils;

/**
 * Instruction codes are distinct, so the lookup below matches at most one constant.
 */
public enum InputCommandType {
    ASCII_SCREEN_INSTR(0x10),    // screen output data
    KEYB_INSTR(0x20),            // keyboard commands
    KEYB_STRING_INST(0x21),      // keyboard string returned
    TAG_DATA_INST(0x22),         // smartcard data
    SCAN_DATA_INSTR(0x23),       // scanner data
    BLUETOOTH_INSTR(0x24),       // bluetooth data
    COM_DTA_INSTR(0x28),         // serial data
    COM_STATUS_INSTR(0x29),      // serial status
    COM_READY_INSTR(0x2A),       // serial wait instruction
    COM_TIMEOUT_INSTR(0x2B),     // serial timeout instruction
    MACRO_DEFINE(0x2C),          // define macro
    PROGRAM_KEY_INSTR(0x2D),     // configure programmable key
    ORDERMAN_POWER_ON_INSTR(0x30),
    RF_PRINTER_STATUS_INSTR(0x33), // RF printer status
    ORDERMAN_POWER_OFF_INSTR(0x34),
    ACK_INSTR(0x40),              // ok - attached information
    NAK_INSTR(0x41),              // not ok - attached information
    HOST_LOGIN_INSTR(0x60),       // request for login
    BOOT_REQ_INSTR(0x63),         // boot up slave OMs
    RESET_ORDERMAN_INSTR(0x65),   // shut down slave OMs
    XMT_ROUTER_INSTR(0x71),       // info on router
    FAX_DATA_INSTR(0x90),         // GDI data
    OM_STATUS_INSTR(0x91),        // status from OM
    ROUTER_CMD_INSTR(0x70),       // on-line/out-of-order command
    GET_VERSION_INSTR(0xf6),      // get the version code
    XMT_VERSION_INSTR(0xf7),      // receive the version number
    XMT_MACRO_CHECKSUM_INSTR(0xfc),

    HERMES_INSTR(0x08),
    ;

    /**
     * Hex text from ByteUtils.intToHex. Lookups compare against it as exact strings, so an
     * incoming code must have the same case and width.
     */
    public final String instructionCode;

    InputCommandType(int b) {
        this.instructionCode = ByteUtils.intToHex(b);
    }

    /**
     * Linear scan over all constants. An unknown code throws IllegalArgumentException, so the
     * InputCommand constructor rejects it.
     */
    public static InputCommandType valueFromInstructionCodeHex(String instructionCodeHex) {
        for (InputCommandType inputCommandType : InputCommandType.values()) {
            if (inputCommandType.instructionCode.equals(instructionCodeHex))
                return inputCommandType;
        }
        throw new IllegalArgumentException("Unknown instructionCodeHex " + instructionCodeHex);
    }

    public static InputCommandType valueFromInstructionCode(byte instructionCode) {
        return valueFromInstructionCodeHex(ByteUtils.toHex(instructionCode));
    }

    public static void main(String[] args) {
        InputCommandType inputCommandType = valueFromInstructionCodeHex("08");
        System.out.println("inputCommandType = " + inputCommandType);
    }

}
