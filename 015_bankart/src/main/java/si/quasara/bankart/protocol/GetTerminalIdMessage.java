package si.quasara.bankart.protocol;

import java.nio.ByteBuffer;

import si.quasara.bankart.ByteBufferUtils;

/**
 * Asks the terminal for its terminal id (TID), which it returns in a transaction answer. Laid out
 * as the cancel message: the identifier followed by six zero characters.
 */
public class GetTerminalIdMessage extends RequestMessage {

    public GetTerminalIdMessage() {
        super(MessageIdentifier.GET_TERMINAL_ID);
    }

    @Override
    public byte[] getData() {
        ByteBuffer bbuf = ByteBuffer.allocate(MAX_DATA_LENGTH);
        bbuf.put(Field.IDENTIFIER.getBytes(getIdentifier().getValue()));
        bbuf.put("000000".getBytes());

        return ByteBufferUtils.trim(bbuf);
    }
}
