/*
 * Modal form page that shows one organization missing from the register at a time. On Yes it hands
 * the organization to the updater's updateCandidate, then moves to the next candidate.
 */
package si.quasara.blagajna.party.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.i18n.I18n;

public class PartiesRemovalForm extends MatchingForm {

	private MgButton updateButton;
	private Organization currentOrganization;

	public PartiesRemovalForm(PartiesRegisterUpdater updater) {
		super(updater);
	}

	@Override
	protected void nextCandidate() {
		// Loads the organization for the current index, so getMessageLabel and the Yes button act
		// on the same record.
		this.currentOrganization = updater.getCandidateByIndex(getCurrentCandidateIndex());
	}

	@Override
	protected MultiLineLabelPanel getMessageLabel() {

		final String message;

		// The question matches what updateCandidate does: it ends the operating status when
		// isQuasara is true and marks the organization deleted otherwise.
		if (Party.defaultParty().isQuasara()) {
			message = I18n.i18n("PartiesRegisterUpdater.NotFoundDialogMg.Message",
					"Organization {0} was removed from register.\\n" +
					"Do you want change operating status?",
					new Object[] {
							currentOrganization.getName() + " (" + currentOrganization.getVatNumber() + ")"
					});
		} else {
			message = I18n.i18n("PartiesRegisterUpdater.NotFoundDialog.Message",
					"Organization {0} was removed from register.\\n" +
					"Do you want to delete organization?",
					new Object[] {
							currentOrganization.getName() + " (" + currentOrganization.getVatNumber() + ")"
					});
		}

		// The counter is one-based; for example, index 0 of 3 candidates shows "(1/3)".
		return new MultiLineLabelPanel(
				"(" + (getCurrentCandidateIndex() + 1) + "/" + updater.getCandidatesSize() + ")\n\n" + message);
	}

	@Override
	protected List<MgButton> getActionButtons() {

		List<MgButton> buttons = new ArrayList<>();

		updateButton = new MgButton(MgOptionPane.OptionType.YES_NO_OPTION.getText(MgOptionPaneAnswer.YES));
		updateButton.setAccelerator(MgOptionPane.OptionType.YES_NO_OPTION.getAccelerator(MgOptionPaneAnswer.YES));
		updateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Applies the change first and then advances; only a Yes button is added here.
				updater.updateCandidate(currentOrganization);
				showNextCandidate();
			}
		});
		buttons.add(updateButton);

		return buttons;
	}
}
