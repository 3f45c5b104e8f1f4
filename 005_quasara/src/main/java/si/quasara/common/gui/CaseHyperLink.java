/*
 * Link whose text is a Case's id; a click opens that case in a standalone CaseForm dialog shown
 * relative to the link. setCase must be called before any click, because handleClick uses the
 * stored case.
 */
package si.quasara.common.gui;

import si.quasara.blagajna.common.gui.AbstractStandaloneEditForm;
import si.quasara.blagajna.crm.CaseForm;
import si.quasara.crm.data.common.Case;

public class CaseHyperLink extends Hyperlink {
	private Case caze;

	public void setCase(Case caze) {
		this.caze = caze;
		// The case must not be null, since its id is read immediately.
		setText(String.valueOf(caze.getId()));
	}

	@Override
	protected void handleClick() {
		AbstractStandaloneEditForm<CaseForm, Case> standaloneEditForm = createStandaloneEditForm(caze);
		standaloneEditForm.showDialog(this, false, null);
	}

	private AbstractStandaloneEditForm<CaseForm, Case> createStandaloneEditForm(Case caze) {
		// An anonymous subclass supplies the CaseForm that the standalone edit form hosts.
		return new AbstractStandaloneEditForm<CaseForm, Case>(caze, true) {
			@Override protected CaseForm createForm() {
				return new CaseForm();
			}
		};
	}
}
