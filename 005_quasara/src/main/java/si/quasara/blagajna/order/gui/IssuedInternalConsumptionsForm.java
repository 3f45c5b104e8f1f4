/*
 * Lists issued internal consumption documents by giving the shared summaries form a localised
 * title and the internal-consumption document type.
 */
package si.quasara.blagajna.order.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.DocumentType;

public class IssuedInternalConsumptionsForm extends DocumentSummariesForm {

    public IssuedInternalConsumptionsForm() {
        super(I18n.i18n("IssuedInternalConsumptionsForm.Title", "Issued internal consumptions"),
                DocumentType.INTERNAL_CONSUMPTION);
    }

}
