/*
 * Carries a card code and its source to CardReaderListeners, with a consumed flag that stops
 * further delivery. The constructor rewrites the raw code for the default party: MNZ keeps the
 * last 12 characters, Reflex and Polycom go through their transformations, and any other party
 * keeps the code unchanged.
 */
package si.quasara.blagajna.device.cardreader;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.util.StringUtils;

public class CardSwipedEvent {

    private String code;

    private Source source;

    private boolean consumed;

    public static enum Source {

        /** unknown source */
        UNKNOWN,
        RFID,
        IBUTTON,
        /** card reader with magnetic track stripe */
        MAGNETIC,
        /** card reader connected through keyboard wedge */
        KEYBOARD_WEDGE,
        NFC;
    }

    public CardSwipedEvent(String code) {
        this(code, Source.UNKNOWN);
    }

    /**
     * Construction fails with the transformations' UserException when a Reflex or Polycom code
     * cannot be parsed. Polycom input first passes through extractAlphaNumeric.
     */
    public CardSwipedEvent(String code, CardSwipedEvent.Source source) {

        Party defaultParty = Party.defaultParty();

        if (defaultParty.isMNZ()) {
            code = StringUtils.getLastCharacters(code, 12);
        } else if (defaultParty.isReflex()) {
            code = new ReflexCodeTransformation().transform(code);
        } else if (defaultParty.isPolycom()) {
            code = new PolycomCodeTransformation().transform(StringUtils.extractAlphaNumeric(code));
        }

        this.code = code;
        this.source = source;
    }

    public String getCode() {
        return code;
    }

    public CardSwipedEvent.Source getSource() {
        return source;
    }

    public boolean isConsumed() {
        return consumed;
    }

    /**
     * A listener calls this to stop the event from reaching any listener after it.
     */
    public void consume() {
        this.consumed = true;
    }
}
