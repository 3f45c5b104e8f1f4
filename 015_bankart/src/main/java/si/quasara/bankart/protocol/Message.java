/*
 * Base for protocol messages: it holds the message identifier and the shared constants, which are
 * the field separator, the 384-byte data limit and the ASCII charset.
 */
package si.quasara.bankart.protocol;

import java.nio.charset.Charset;

public abstract class Message {

    static final byte FIELD_SEPARATOR = 28; // ASCII FS
    public static final int MAX_DATA_LENGTH = 384;
    public static final Charset CHARSET = Charset.forName("ASCII");

    private MessageIdentifier identifier;

    public Message(MessageIdentifier identifier) {
        this.identifier = identifier;
    }

    public MessageIdentifier getIdentifier() {
        return identifier;
    }
}
