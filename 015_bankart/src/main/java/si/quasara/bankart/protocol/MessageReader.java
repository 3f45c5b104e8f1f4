package si.quasara.bankart.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a received message (STX, data, ETX, LRC): the header fields one after another, then the
 * parts that follow, split at the field separators.
 */
class MessageReader {

    private final byte[] data;
    private int position;

    MessageReader(byte[] message) {
        this.data = Arrays.copyOfRange(message, 1, message.length - 2);
    }

    <TYPE> TYPE read(Field<TYPE> field) {
        int end = Math.min(position + field.getLength(), data.length);
        byte[] bytes = Arrays.copyOfRange(data, position, end);
        position = end;
        return field.getValue(bytes);
    }

    /**
     * The message text of a message whose data is identifier, terminal id, source id and message.
     */
    String readMessageText() {
        read(Field.IDENTIFIER);
        read(Field.TERMINAL_ID);
        read(Field.SOURCE_ID);
        return read(Field.MESSAGE);
    }

    /**
     * The parts after the header's first field separator. Missing trailing parts read as empty.
     */
    List<byte[]> readParts(int count) {
        List<byte[]> parts = new ArrayList<>();
        int start = position;
        while (start < data.length && data[start] != Message.FIELD_SEPARATOR) {
            start++;
        }
        for (int i = start + 1; i <= data.length; i++) {
            if (i == data.length || data[i] == Message.FIELD_SEPARATOR) {
                parts.add(Arrays.copyOfRange(data, start + 1, i));
                start = i;
            }
        }
        while (parts.size() < count) {
            parts.add(new byte[0]);
        }
        return parts;
    }
}
