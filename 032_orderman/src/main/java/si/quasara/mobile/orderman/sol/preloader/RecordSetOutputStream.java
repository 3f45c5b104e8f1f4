/*
 * Writes the preloader's binary format to an OutputStream. The format uses a four-byte signature,
 * a version byte, two-byte words with the low byte first, and byte arrays and UTF-8 strings that
 * carry a one-byte length prefix. getStringLength gives the number of bytes writeString will emit,
 * so sizes can be worked out before writing.
 */
package si.quasara.mobile.orderman.sol.preloader;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import si.quasara.common.util.ByteUtils;

/**
 * {@link RecordSetOutputStream} allows writing records to stream as byte array.
 */
public class RecordSetOutputStream {

    private OutputStream out;

    public RecordSetOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes four fixed signature bytes in this order, and anything reading the stream must match
     * them byte for byte.
     */
    public void writeMagic() throws IOException {
        writeByte(0xC3);
        writeByte(0xE5);
        writeByte(0xCC);
        writeByte(0x69);
    }

    public void writeVersion() throws IOException {
        writeByte(0x01);
    }

    /**
     * Writes the low byte before the high byte, and a reader must take the two bytes back in that
     * order.
     */
    public void writeWord(int count) throws IOException {
        out.write(ByteUtils.lowByte(count));
        out.write(ByteUtils.highByte(count));
    }

    /**
     * The length prefix goes through writeByte, so only its low byte is written. The array
     * therefore has to hold at most 255 bytes for the prefix to match the data after it.
     */
    public void writeArray(byte[] array) throws IOException {
        writeByte(array.length);
        writeArrayContents(array);
    }

    private void writeArrayContents(byte[] array) throws IOException {
        this.out.write(array);
    }

    public void writeByte(int val) throws IOException {
        out.write(ByteUtils.lowByte(val));
    }

    public void writeString(String s) throws IOException {
        byte[] bytes = getBytes(s);
        writeArray(bytes);
    }

    /**
     * Returns 1 plus the number of UTF-8 bytes. For example, "abc" gives 4, and "č", which is two
     * bytes in UTF-8, gives 3. This is exactly how many bytes writeString writes.
     */
    public int getStringLength(String s) {
        byte[] bytes = getBytes(s);
        return 1 + bytes.length;
    }

    /**
     * Every Java platform is required to support UTF-8, so the checked exception is wrapped in an
     * unchecked one.
     */
    private byte[] getBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Platform does not support UTF-8?", e);
        }
    }
}
