/*
 * Lists issued representation summaries in the shared document summaries form; the title is a
 * fixed Slovene label when the mediator reports isFerlinc, otherwise the localized default.
 */
package si.quasara.blagajna.order.gui;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.DocumentType;

public class IssuedRepresentationsForm extends DocumentSummariesForm {
	
	public IssuedRepresentationsForm() {
		super(Mediator.getInstance().isFerlinc() ? "Interne prenosnice" : I18n.i18n("IssuedRepresentationsForm.Title", "Issued representations"),
				DocumentType.REPRESENTATION);
	}

}
