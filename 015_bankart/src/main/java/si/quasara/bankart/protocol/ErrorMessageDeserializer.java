package si.quasara.bankart.protocol;

/**
 * Data: identifier, terminal id, source id, message.
 */
public class ErrorMessageDeserializer {

    public ErrorMessage deserialize(byte[] message) {
        return new ErrorMessage(new MessageReader(message).readMessageText());
    }
}
