package si.quasara.bankart.protocol;

/**
 * A number in decimal digits with leading zeros, e.g. 7 in width 4 is "0007". Empty text reads as
 * null.
 */
public class PaddedInteger implements FieldConverter<Integer> {

    private final int length;

    public PaddedInteger(int length) {
        this.length = length;
    }

    @Override
    public byte[] getBytes(Integer value) {
        return String.format("%0" + length + "d", value).getBytes(Message.CHARSET);
    }

    @Override
    public Integer getValue(byte[] bytes) {
        String text = new String(bytes, Message.CHARSET).trim();
        return text.isEmpty() ? null : Integer.valueOf(text);
    }

    @Override
    public int getLength() {
        return length;
    }
}
