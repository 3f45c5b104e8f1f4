/*
 * Converts between ints, bytes and hexadecimal text. Bytes are masked with 0xff so negative bytes
 * read as 128 to 255. toHex writes each byte as two hex digits, and fromHex parses digit pairs
 * after stripping spaces and underscores.
 */
package si.quasara.common.util;

public class ByteUtils {
    public static String intToHex(int x) {
        // Only the lowest byte is rendered, so intToHex(0x1234) gives "34".
        return toHex(lowByte(x));
    }

    public static byte getByte(int x, int index) {
        // Index 0 is the least significant byte, so getByte(0x12345678, 1) is 0x56.
        return (byte) ((x >>> (index * 8)) & 0xff);
    }


    public static byte highByte(int x) {
        return (byte) (((x & 0xff00) >> 8));
    }


    public static byte lowByte(int x) {
        return (byte) (x & 0xff);
    }

    public static String toHex(byte x) {
        return StringUtils.leftPad(Integer.toHexString(toInt(x)), 2, '0');
    }

    /**
     * Masking undoes sign extension: byte -1 becomes 255, rendered as "ff".
     */
    public static int toInt(byte x) {
        return x & 0xff;
    }

    public static String toHex(byte[] array, int offset, int length) {
        StringBuilder sbuf = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sbuf.append(toHex(array[i]));
        }
        return sbuf.toString();
    }

    public static String toHex(byte[] array) {
        return toHex(array, 0, array.length);
    }

    public static byte[] fromHex(String input) {
        input = input.replaceAll("[ _]", "");
        // An odd digit count drops the last digit: "abc" yields the single byte 0xab.
        byte[] buf = new byte[input.length() / 2];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) Integer.parseInt(input.substring(2 * i, 2 * i + 2), 16);
        }
        return buf;
    }

    public static byte[] toBytes(String hex) {
        return fromHex(hex);
    }
}
