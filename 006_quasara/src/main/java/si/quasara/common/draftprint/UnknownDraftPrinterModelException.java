/*
 * A UserException that only passes the given localized message to its superclass.
 */
package si.quasara.common.draftprint;

import si.quasara.common.UserException;

public class UnknownDraftPrinterModelException extends UserException {

    public UnknownDraftPrinterModelException(String localizedMessage) {
        super(localizedMessage);
    }
    
}
