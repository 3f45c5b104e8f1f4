/*
 * BusinessException subtype with no state of its own; its constructors pass an optional message,
 * and optionally a data class and property name, to the superclass.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.common.BusinessException;

public class NoDocumentNumberingException extends BusinessException{

    public NoDocumentNumberingException() {
    }

    public NoDocumentNumberingException(String message) {
        super(message);
    }

    public NoDocumentNumberingException(String message, Class dataClass, String propertyName) {
        super(message, dataClass, propertyName);
    }
}
