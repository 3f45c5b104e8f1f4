/*
 * Encodes printer instructions that BluetoothCommand.send carries. Each instruction is a command
 * code from BluetoothPrinterCommandByte followed by an optional hex payload. The static factories
 * assemble those payloads from words, encoded strings and the codes of the nested Size, Rotation
 * and CodePage enums. Both fields are set only in the constructors, and toHexString is the only
 * method that reads them.
 */
package si.quasara.mobile.orderman.sol.protocol.commands;

import si.quasara.common.util.ByteUtils;

public class BluetoothPrinterCommand {

    private BluetoothPrinterCommandByte commandByte;
    /**
     * Hex payload appended after the command code; it is empty for commands without arguments.
     */
    private String data;

    public BluetoothPrinterCommand(BluetoothPrinterCommandByte commandByte) {
        // The empty payload makes toHexString yield just the code.
        this(commandByte, "");
    }

    public BluetoothPrinterCommand(BluetoothPrinterCommandByte commandByte, String data) {
        this.commandByte = commandByte;
        this.data = data;
    }

    /**
     * The code comes first, then the payload; for example, CLEAR_BUFFER yields only the hex of 1.
     */
    public String toHexString() {
        return ByteUtils.intToHex(commandByte.getInt()) + data;
    }

    public static BluetoothPrinterCommand clearBuffer() {
        return new BluetoothPrinterCommand(BluetoothPrinterCommandByte.CLEAR_BUFFER);
    }

    public static BluetoothPrinterCommand printOutJob() {
        return new BluetoothPrinterCommand(BluetoothPrinterCommandByte.PRINT_OUT_JOB);
    }

    public static BluetoothPrinterCommand printText(String text) {
        // Text goes through the same string encoding that HermesCommand uses for frontend text.
        return new BluetoothPrinterCommand(BluetoothPrinterCommandByte.PRINT_TEXT, HermesCommand.encodeString(text));
    }

    /**
     * Payload order is the x word, the y word, the width size, the height size, the literal 08,
     * the rotation, and then the spacing.
     */
    public static BluetoothPrinterCommand selectFont(int x, int y, Size width, Size height, Rotation rotation, int spacing) {
        return new BluetoothPrinterCommand(BluetoothPrinterCommandByte.SELECT_FONT,
            HermesCommand.encodeWord(x) + HermesCommand.encodeWord(y) +
                width.toHexString() + height.toHexString() + "08" +
                rotation.toHexString() + ByteUtils.intToHex(spacing));
    }

    public static BluetoothPrinterCommand printModeSetup() {
        throw new RuntimeException("not implemented");
    }

    public static BluetoothPrinterCommand markerFeed() {
        throw new RuntimeException("not implemented");
    }

    /**
     * The image number follows the two coordinate words.
     */
    public static BluetoothPrinterCommand printStoredImage(int x, int y, int imageNumber) {
        return new BluetoothPrinterCommand(BluetoothPrinterCommandByte.PRINT_STORED_IMAGE,
            HermesCommand.encodeWord(x) + HermesCommand.encodeWord(y) + ByteUtils.intToHex(imageNumber));
    }

    public static BluetoothPrinterCommand paperFeed(int distance) {
        return new BluetoothPrinterCommand(BluetoothPrinterCommandByte.PAPER_FEED, HermesCommand.encodeWord(distance));
    }

    public static BluetoothPrinterCommand setTabs() {
        throw new RuntimeException("not implemented");
    }

    public static BluetoothPrinterCommand setCodePage(CodePage codePage) {
        return new BluetoothPrinterCommand(BluetoothPrinterCommandByte.SET_CODEPAGE, codePage.toHexString());
    }

    /**
     * Command codes that toHexString writes first; getInt exposes the raw value so it can be
     * hex-encoded.
     */
    public enum BluetoothPrinterCommandByte {

        CLEAR_BUFFER(1), PRINT_OUT_JOB(2), PRINT_TEXT(3), SELECT_FONT(5), PRINT_MODE_SETUP(9),
        PRINT_STORED_IMAGE(0x19), PAPER_FEED(0x1b), SET_TABS(0x83), SET_CODEPAGE(0x86);

        private int b;

        BluetoothPrinterCommandByte(int b) {
            this.b = b;
        }

        public int getInt() {
            return b;
        }

    }

    /**
     * Font scale codes, numbered from 1 for HALF up to 8 for QUADRUPLE, which selectFont writes as
     * width and then height.
     */
    public enum Size {

        HALF(1), NORMAL(2), ONE_POINT_FIVE(3), DOUBLE(4), TWO_POINT_FIVE(5), TRIPLE(6), THREE_POINT_FIVE(7), QUADRUPLE(8);

        private int b;

        Size(int b) {
            this.b = b;
        }

        public String toHexString() {
            return ByteUtils.intToHex(b);
        }

    }

    /**
     * Rotation code that selectFont writes just after the literal 08.
     */
    public enum Rotation {

        NO_ROTATION(0), DEGREES_90(1), DEGREES_180(2), DEGREES_270(3);

        private int b;

        Rotation(int b) {
            this.b = b;
        }

        public String toHexString() {
            return ByteUtils.intToHex(b);
        }

    }

    /**
     * Code-page selector, sent as the whole payload of setCodePage; the codes run from 0 to 6 in
     * declaration order.
     */
    public enum CodePage {

        OEM_850(0), OEM_852(1), WINDOWS_1250(2), WINDOWS_1251(3), WINDOWS_1252(4), WINDOWS_1253(5), WINDOWS_1257(6);

        private int b;

        CodePage(int b) {
            this.b = b;
        }

        public String toHexString() {
            return ByteUtils.intToHex(b);
        }

    }

}
