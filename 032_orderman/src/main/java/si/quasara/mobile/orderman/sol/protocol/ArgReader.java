/*
 * Decodes a hex string into byte values and reads protocol fields from it in sequence. The fields
 * are single bytes, little-endian 16-bit and 32-bit words, points made of two words, and arrays
 * that begin with a one-byte element count. The constructor decodes every byte up front. Each
 * public read then checks that enough bytes remain, throws IllegalStateException if they do not,
 * and moves a shared cursor forward. revert moves the cursor back so a caller can read the same
 * bytes again.
 */
package si.quasara.mobile.orderman.sol.protocol;

import java.awt.Point;
import java.io.UnsupportedEncodingException;

public class ArgReader {

    private int[] fields;
    private int position;
    private int count;

    /**
     * Every two hex characters become one value from 0 to 255, so "0A1B" gives fields {10, 27} and
     * a count of 2. An odd length is rejected before any decoding, and an empty string gives a
     * count of 0.
     */
    public ArgReader(String arg) {
        if (arg.length() % 2 != 0) {
            throw new IllegalArgumentException("Argument has odd length: " + arg);
        }
        count = arg.length() / 2;
        fields = new int[count];
        for (int i = 0; i < count; i++) {
            fields[i] = fromHex(arg, i);
        }
        position = 0;
    }

    /**
     * Takes the i-th byte from characters 2i and 2i+1. Integer.decode throws NumberFormatException
     * when those characters are not hex digits.
     */
    public static int fromHex(String arg, int i) {
        String data;
        try {
            data = arg.substring(2 * i, 2 * i + 2);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Illegal parameter index " + i + " for input: '" + arg + "'", e);
        }
        return Integer.decode("0x" + data);
    }

    public boolean hasMore() {
        return (position < count);
    }

    private void ensureData(int len) {
        if (count - position < len) {
            throw new IllegalStateException("Not enough data to read parameter - remaining " + (count - position) + ", need " + len);
        }
    }

    /**
     * First checks that the count byte is present, then that count times the element size, plus
     * the count byte itself, is still available. For example, a word array with a count of 3 needs
     * 1 + 3 × 2 = 7 bytes.
     */
    private void ensureArrayData(int typeSize) {
        ensureData(1);
        int arraySize = fields[position];
        ensureData(arraySize * typeSize + 1);
    }

    public int readByte() {
        ensureData(1);
        return getByte();
    }

    private int getByte() {
        int result = fields[position];
        position++;
        return result;
    }

    public int readWord() {
        ensureData(2);
        return getWord();
    }

    /**
     * The low byte comes first, so the bytes 0x34 then 0x12 give 0x1234.
     */
    private int getWord() {
        int low = getByte();
        int high = getByte() << 8;
        return low + high;
    }

    public int readDword() {
        ensureData(4);
        return getDword();
    }

    /**
     * Byte i is shifted left by 8 × i bits. The bytes 01 00 00 80 therefore give 0x80000001, which
     * is negative as a Java int.
     */
    private int getDword() {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result += getByte() << 8 * i;
        }
        return result;
    }


    /**
     * The count byte gives the number of UTF-8 bytes, not the number of characters. Each value is
     * cast to byte before the string is decoded.
     */
    public String readString() {
        ensureArrayData(1);
        int[] data = getByteArray();
        byte[] strdata = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            strdata[i] = (byte) data[i];
        }
        try {
            return new String(strdata, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Apparently we don't support UTF-8");
        }
    }

    public Point readPoint() {
        ensureData(4);
        return getPoint();
    }

    private Point getPoint() {
        // Java evaluates constructor arguments from left to right, so the first word read becomes
        // x and the second becomes y.
        return new Point(getWord(), getWord());
    }

    public int[] readByteArray() {
        ensureArrayData(1);
        return getByteArray();
    }

    private int[] getByteArray() {
        int n = getByte();
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = getByte();
        }
        return a;
    }

    /**
     * Uses the same layout as readByteArray but returns signed Java bytes, so values above 127
     * become negative.
     */
    public byte[] readGenuineByteArray() {
        ensureArrayData(1);
        int n = getByte();
        byte[] a = new byte[n];
        for (int i = 0; i < n; i++) {
            a[i] = (byte) getByte();
        }
        return a;
    }

    public int[] readWordArray() {
        ensureArrayData(2);
        return getWordArray();
    }

    private int[] getWordArray() {
        int n = getByte();
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = getWord();
        }
        return a;
    }

    public Point[] readPointArray() {
        // each point consists of two words
        ensureArrayData(4);
        return getPointArray();
    }

    private Point[] getPointArray() {
        int n = getByte();
        Point[] a = new Point[n];
        for (int i = 0; i < n; i++) {
            a[i] = getPoint();
        }
        return a;
    }

    /**
     * dist is counted in bytes, and the cursor can go back at most to the start.
     */
    public void revert(int dist) {
        if (position < dist) {
            throw new IllegalStateException("Cannot revert past start");
        }
        position -= dist;
    }
}
