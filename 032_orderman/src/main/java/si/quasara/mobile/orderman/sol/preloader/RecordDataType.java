/*
 * Kinds of record cell data, each with a code that record set files store as one byte.
 */
package si.quasara.mobile.orderman.sol.preloader;

public enum RecordDataType {
    RAW_TEXT(0), IMAGE(1);
    
    private int value;

    private RecordDataType(int value) {
        this.value = value;
    }

    public int getB() {
        return value;
    }
    
    public byte getByte() {
        return (byte) value;
    }
}
