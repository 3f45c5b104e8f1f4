/*
 * Lists issued consumption documents by giving the shared summaries form a localised title and the
 * consumption type.
 */
package si.quasara.blagajna.order.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.DocumentType;

public class IssuedConsumptionsForm extends DocumentSummariesForm {

    public IssuedConsumptionsForm() {
        super(I18n.i18n("IssuedConsumptionsForm.Title", "Issued consumptions"), DocumentType.CONSUMPTION);
    }

}
