/*
 * Stand-in for the signature-card library (si.quasara.smartcard) that signs Austrian receipts
 * with the card in a PC/SC reader. Neither the library nor a card reader is available here: the
 * stand-in has the calls the program makes and reports that no signature card can be reached.
 */
package si.quasara.smartcard.exception;

/**
 * Signing with the card failed.
 */
public class SigningException extends Exception {

    public SigningException(String message) {
        super(message);
    }
}
