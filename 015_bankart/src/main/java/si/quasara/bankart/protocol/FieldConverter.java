package si.quasara.bankart.protocol;

/**
 * Encodes one field value as ASCII bytes and back. The length is the field's width in a message
 * header.
 */
public interface FieldConverter<TYPE> {

    byte[] getBytes(TYPE value);

    TYPE getValue(byte[] bytes);

    int getLength();
}
