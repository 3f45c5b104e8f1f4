/*
 * Lists issued representation documents through the base summaries form, setting only the title
 * and the representation document type.
 */
package si.quasara.blagajna.order.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.DocumentType;

public class IssuedRepresentationsForm extends DocumentSummariesForm {

	public IssuedRepresentationsForm() {
        super(I18n.i18n("IssuedRepresentationsForm.Title", "Issued representations"), DocumentType.REPRESENTATION);
	}
}
