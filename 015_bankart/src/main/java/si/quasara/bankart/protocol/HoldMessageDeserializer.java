package si.quasara.bankart.protocol;

/**
 * Data: identifier, terminal id, source id, message.
 */
public class HoldMessageDeserializer {

    public HoldMessage deserialize(byte[] message) {
        return new HoldMessage(new MessageReader(message).readMessageText());
    }
}
