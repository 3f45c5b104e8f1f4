/*
 * Stand-in for the DANS DBF library (nl.knaw.dans.common.dbflib), which no registry serves: a
 * small reader and in-place record updater for dBase III files, with the calls the program makes.
 */
package nl.knaw.dans.common.dbflib;

/**
 * A field's value. A value read from a table keeps its raw bytes, and those are written back
 * unchanged; a value made from a Java object is turned into bytes by its subclass.
 */
public abstract class Value {

    private final byte[] originalRawValue;
    private final Object typedValue;

    public Value(Field field, byte[] rawValue) {
        this.originalRawValue = rawValue;
        this.typedValue = null;
    }

    protected Value(Object typedValue) {
        this.originalRawValue = null;
        this.typedValue = typedValue;
    }

    protected Object getTypedValue() {
        return typedValue != null ? typedValue : doGetTypedValue(originalRawValue);
    }

    public byte[] getRawValue(Field field) throws ValueTooLargeException {
        return originalRawValue != null ? originalRawValue : doGetRawValue(field);
    }

    protected abstract Object doGetTypedValue(byte[] rawValue);

    protected abstract byte[] doGetRawValue(Field field) throws ValueTooLargeException;
}
