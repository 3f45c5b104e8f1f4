/*
 * Builds a kiosk option form whose options are the standard answer buttons from MgOptionPane for
 * the given OptionType. The chosen answer goes to handleOptionSelected, which does nothing here
 * and is left for subclasses to override.
 */
package si.quasara.blagajna.kiosk;

import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPane.OptionType;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;

public class KioskYesNoCancelForm extends KioskOptionForm{

	public KioskYesNoCancelForm(OptionType optionType) {

		// Buttons are added in Yes, No, Ok, Cancel order, so YES_NO_CANCEL_OPTION yields Yes, No,
		// Cancel and OK_CANCEL_OPTION yields Ok, Cancel.
		if (optionType == OptionType.YES_NO_OPTION || optionType == OptionType.YES_NO_CANCEL_OPTION) {
			addOption(decorateWithActionListener(MgOptionPane.createYesButton()));
			addOption(decorateWithActionListener(MgOptionPane.createNoButton()));
		}
		if (optionType == OptionType.OK_OPTION || optionType == OptionType.OK_CANCEL_OPTION) { 
			addOption(decorateWithActionListener(MgOptionPane.createOkButton()));
		}
		if (optionType == OptionType.OK_CANCEL_OPTION || optionType == OptionType.YES_NO_CANCEL_OPTION) {
			addOption(decorateWithActionListener(MgOptionPane.createCancelButton()));
		}
	}
	
	private MgButton decorateWithActionListener(MgButton button) {
		button.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The answer is looked up from the clicked button itself, so one listener shape
				// serves every button.
				handleOptionSelected(
					MgOptionPane.getOptionPaneAnswer((MgButton)e.getSource()));
			}
		});
		return button;
	}
	

	protected void handleOptionSelected(MgOptionPaneAnswer optionPaneAnswer) {
		
	}

	@Override
	protected LayoutManager recreateButtonsPanelLayout() {
		// One row with zero columns lets GridLayout place every answer button side by side.
		return new GridLayout(1, 0, 5, 5);
	}
}
