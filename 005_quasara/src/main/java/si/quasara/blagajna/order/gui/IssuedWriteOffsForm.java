/*
 * Lists issued write-off summaries in the shared document summaries form, passing true as the
 * extra constructor flag.
 */
package si.quasara.blagajna.order.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.DocumentType;

public class IssuedWriteOffsForm extends DocumentSummariesForm {
	
	public IssuedWriteOffsForm() {
		super(I18n.i18n("IssuedWriteOffsForm.Title", "Issued write-offs"), DocumentType.WRITE_OFF, true);
	}

}
