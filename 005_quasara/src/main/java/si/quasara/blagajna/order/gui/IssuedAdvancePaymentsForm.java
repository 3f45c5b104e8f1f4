/*
 * Lists issued documents of the advance-payment type by giving the shared summaries form a
 * localised title and that type.
 */
package si.quasara.blagajna.order.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.DocumentType;

public class IssuedAdvancePaymentsForm extends DocumentSummariesForm {

    public IssuedAdvancePaymentsForm() {
        super(I18n.i18n("IssuedAdvancePaymentsForm.Title", "Issued advance payments"), DocumentType.ADVANCE_PAYMENT);
    }

}
