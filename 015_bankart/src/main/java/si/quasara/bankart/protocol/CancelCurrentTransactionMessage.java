/*
 * Builds the request that cancels the terminal's current transaction: the cancel identifier
 * followed by six '0' characters, written into a buffer of MAX_DATA_LENGTH bytes and trimmed.
 */
package si.quasara.bankart.protocol;

import java.nio.ByteBuffer;

import si.quasara.bankart.ByteBufferUtils;

public class CancelCurrentTransactionMessage extends RequestMessage {

    public CancelCurrentTransactionMessage() {
        super(MessageIdentifier.CANCEL_CURRENT_TRANSACTION);
    }

    @Override
    public byte[] getData() {
        ByteBuffer bbuf = ByteBuffer.allocate(MAX_DATA_LENGTH);
        bbuf.put(Field.IDENTIFIER.getBytes(getIdentifier().getValue()));
        bbuf.put("000000".getBytes());

        return ByteBufferUtils.trim(bbuf);
    }
}
