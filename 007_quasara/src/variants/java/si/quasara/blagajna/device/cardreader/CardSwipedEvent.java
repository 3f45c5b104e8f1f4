/*
 * Carries a swiped card code, the kind of input that produced it, and a consumed flag that
 * CardReader checks to stop delivering the event to further listeners.
 */
package si.quasara.blagajna.device.cardreader;

/**
 * An event that signals that a card was swiped.
 */
public class CardSwipedEvent {

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Static variables

    public enum Source {
        /**
         * UNKNOWN is the source given by the one-argument constructor and by simulated swipes.
         */
        UNKNOWN, RFID, IBUTTON, MAGNETIC, KEYBOARD_WEDGE, NFC;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Object variables

    private String code;

    private Source source;

    /**
     * Starts false, and only consume sets it; nothing clears it once set, so a consumed event
     * stays consumed.
     */
    private boolean consumed;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Object initialization methods

    public CardSwipedEvent(String code) {
        this.code = code;
        this.source = Source.UNKNOWN;
    }

    public CardSwipedEvent(String code, Source source) {
        this.code = code;
        this.source = source;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Getters and setters

    public String getCode() {
        return code;
    }

    public Source getSource() {
        return source;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void consume() {
        consumed = true;
    }

}
