/*
 * Stand-in for the signature-card library (si.quasara.smartcard) that signs Austrian receipts
 * with the card in a PC/SC reader. Neither the library nor a card reader is available here: the
 * stand-in has the calls the program makes and reports that no signature card can be reached.
 */
package si.quasara.smartcard;

import si.quasara.smartcard.exception.SigningException;

/**
 * Signs data with the private key of the signature card.
 */
public class SmartCardSigner {

    private static SmartCardSigner instance;
    private static SmartCardSigner newReaderInstance;

    private final boolean newCardReader;

    private SmartCardSigner(boolean newCardReader) {
        this.newCardReader = newCardReader;
    }

    /**
     * One signer for each kind of card reader.
     */
    public static synchronized SmartCardSigner getInstance(boolean newCardReader) {
        if (newCardReader) {
            if (newReaderInstance == null) {
                newReaderInstance = new SmartCardSigner(true);
            }
            return newReaderInstance;
        }
        if (instance == null) {
            instance = new SmartCardSigner(false);
        }
        return instance;
    }

    public String getCertificateSerialHex() throws SigningException {
        throw noCard();
    }

    /**
     * The signature of the data, made with the card after the PIN unlocks it.
     */
    public byte[] sign(String data, String pin) throws SigningException {
        throw noCard();
    }

    private SigningException noCard() {
        return new SigningException("No signature card " + (newCardReader ? "(new reader) " : "") + "is connected to this machine");
    }
}
