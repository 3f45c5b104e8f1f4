/*
 * Holds one outgoing command as a service, an address, a command byte and a payload that is
 * already hex text. Subclasses build that payload with the static encoders and pass it to the
 * constructor. The encoders write integers low byte first and put a length in front of strings and
 * byte arrays. toHexString then puts the command byte in front of the payload.
 */
package si.quasara.mobile.orderman.sol.protocol.commands;

import java.io.UnsupportedEncodingException;

import si.quasara.common.util.ByteUtils;
import si.quasara.mobile.orderman.sol.protocol.types.HermesService;

public abstract class HermesCommand {
    private HermesService service;
    private int addr;
    private HermesCommandByte command;
    /**
     * Stored as hex characters, not raw bytes, so toHexString can append it directly.
     */
    private String payload;

    protected HermesCommand(HermesService service, int addr, HermesCommandByte command, String payload) {
        this.service = service;
        this.addr = addr;
        this.command = command;
        this.payload = payload;
    }

    public int getSid() {
        return service.sid;
    }

    public int getAddr() {
        return addr;
    }

    public int getCommand() {
        return command.getInt();
    }

    public String getPayload() {
        return payload;
    }

    protected static String concat(String... data) {
        StringBuilder sb = new StringBuilder();
        for (String s : data) {
            sb.append(s);
        }
        return sb.toString();
    }

    public static String encodeWord(int word) {
        return ByteUtils.intToHex(word) + ByteUtils.intToHex(word >>> 8);
    }

    public static String encodeDword(int dword) {
        StringBuilder sb = new StringBuilder(8);
        // Takes the low byte four times, shifting in between, so 0x01020304 becomes "04030201".
        for (int i = 0; i < 4; i++) {
            sb.append(ByteUtils.toHex(ByteUtils.lowByte(dword)));
            dword >>>= 8;
        }
        return sb.toString();
    }

    public static String encodeString(String string) {
        return encodeString(string, "UTF-8");
    }

    public static String encodeString(String string, String encoding) {
        // A null string encodes as a zero-length prefix followed by no data.
        if (string == null) return ByteUtils.intToHex(0);
        try {
            byte[] bytes = string.getBytes(encoding);
            // The prefix counts encoded bytes, not chars, so "é" in UTF-8 gives a prefix of 2.
            return ByteUtils.intToHex(bytes.length) + ByteUtils.toHex(bytes, 0, bytes.length);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Apparently we don't support " + encoding);
        }
    }

    public static String encodeByteArray(byte[] array) {
        return encodeByteArray(array, array.length);
    }

    public static String encodeByteArray(byte[] array, int length) {
        // A negative length skips the loop and yields a bare zero-length prefix.
        if (length > array.length) throw new IllegalArgumentException("Cannot encode more than array length");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            byte b = array[i];
            sb.append(ByteUtils.intToHex(b));
        }
        // Each byte appends two hex characters, so half the builder length is the byte count: two
        // bytes give four characters and a prefix of 2.
        return ByteUtils.intToHex(sb.length()/2) + sb.toString();
    }

    @Override
    public String toString() {
        return String.format("service: %s addr: %04x command: %s payload: %s (%s)", service, addr, command, payload, toText(payload));
    }

    private String toText(String hex) {
        // Turns the hex payload back into bytes and reads them with the platform default charset,
        // for display in toString only.
        return new String(ByteUtils.fromHex(hex));
    }

    public String toHexString() {
        // Only the command byte and payload go into this string; the service id and address are
        // read through their getters.
        return ByteUtils.intToHex(command.getInt()) + payload;
    }
}
