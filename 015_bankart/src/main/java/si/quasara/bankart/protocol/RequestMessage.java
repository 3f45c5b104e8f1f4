/*
 * Frames a request's data for sending. Subclasses supply the data, and serialize rejects data over
 * 384 bytes with an AssertionError, appends ETX, prepends two bytes of value 2 and ends with an
 * LRC.
 */
package si.quasara.bankart.protocol;

import java.nio.ByteBuffer;

import si.quasara.bankart.LrcCalculator;

public abstract class RequestMessage extends Message {

    public RequestMessage(MessageIdentifier identifier) {
        super(identifier);
    }

    public byte[] serialize() {
        byte[] data = getData();
        if (data.length > MAX_DATA_LENGTH) {
            throw new AssertionError("Message data to long. Max. length is 384.");
        }

        ByteBuffer messageWithExtBuffer = ByteBuffer.allocate(data.length + 1);
        messageWithExtBuffer.put(data);
        messageWithExtBuffer.put((byte) 3); // ETX
        byte[] messageWithEtx = messageWithExtBuffer.array();

        // The frame is the data length plus four bytes, so the 8-byte cancel data gives 12. The
        // LRC covers only the data and ETX, not the two leading bytes.
        ByteBuffer bbuf = ByteBuffer.allocate(1 + 1 + messageWithEtx.length + 1);
        bbuf.put((byte) 2); // STX
        bbuf.put((byte) 2);
        bbuf.put(messageWithEtx);
        bbuf.put(new LrcCalculator().calculate(messageWithEtx));
        return bbuf.array();
    }

    public abstract byte[] getData();
}
