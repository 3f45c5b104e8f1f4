package si.quasara.bankart.protocol;

/**
 * Text of at most the given length: longer text is cut, shorter is padded with spaces. Reading
 * drops the padding.
 */
public class StringConverter implements FieldConverter<String> {

    private final int length;

    public StringConverter(int length) {
        this.length = length;
    }

    @Override
    public byte[] getBytes(String value) {
        String text = value.length() > length ? value.substring(0, length) : value;
        return String.format("%-" + length + "s", text).getBytes(Message.CHARSET);
    }

    @Override
    public String getValue(byte[] bytes) {
        return new String(bytes, Message.CHARSET).trim();
    }

    @Override
    public int getLength() {
        return length;
    }
}
