/*
 * Edits a party's phone numbers with the generic multi-entry panel, adding optional Call and SMS
 * buttons beside each number field. createField wraps the inherited text field in a panel with the
 * buttons on its east side. findTextField unwraps it by taking the panel's first child, so the
 * field must stay the first component added. The helper maps entries directly onto the party's
 * phone number set, offers every PhoneNumberType, and preselects PHONE.
 */
package si.quasara.blagajna.party.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.AdvantikVoipUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.sms.SmsAction;
import si.quasara.blagajna.voip.CallAction;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgTextField;

public class PhoneNumbersPanel<PARTY extends Party> extends MultiSomethingPanel<PARTY, PhoneNumber, PhoneNumberType> {

	public PhoneNumbersPanel() {
		super(new PhoneNumberHelper());
	}

	public String getTitle() {
		return I18n.i18n("PartyBasicsForm.PhoneNumbersPanel.Title", "Phone numbers");
	}

	@Override
	protected JComponent createField() {
		// The inherited field is cast to MgTextField, so the parent's createField has to return
		// one.
		MgTextField textField = (MgTextField) super.createField();
		if (Party.defaultParty().isQuasara()) {
			textField.setColumns(20);
		}
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(textField, BorderLayout.CENTER);
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
		if (AdvantikVoipUtils.isVoipEnabled()) {
			MgButton callButton = new MgButton(I18n.i18n("PhoneNumbersPanel.CallButton", "Call"));
			// Both actions read the field's text when clicked, so they use whatever number is
			// typed at that moment, not the value when the field was built.
			callButton.setAction(new CallAction() {
				@Override
				protected String getPhoneNumber() {
					return textField.getText();
				}
			});
			buttonsPanel.add(callButton);
		}
		// The SMS button appears only when the SMS_SENDER module is enabled, just as Call depends
		// on VoIP being enabled.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SMS_SENDER)) {
			MgButton smsButton = new MgButton(I18n.i18n("PhoneNumbersPanel.SmsButton", "SMS"));
			smsButton.setAction(new SmsAction(this) {
				@Override
				protected String getPhoneNumber() {
					return textField.getText();
				}
			});
			buttonsPanel.add(smsButton);
		}
		// The button row is added only if at least one button was created; with both features off,
		// the text field fills the panel alone.
		if (buttonsPanel.getComponentCount() > 0) {
			panel.add(buttonsPanel, BorderLayout.EAST);
		}
		return panel;
	}

	@Override
	protected MgTextField findTextField(JComponent fieldComponent) {
		// Index 0 is the text field, added to the panel before anything else in createField.
		return (MgTextField) fieldComponent.getComponent(0);
	}

	private static class PhoneNumberHelper extends Helper<PhoneNumber, PhoneNumberType> {

		@Override
		public PhoneNumber addEntity(Party party, PhoneNumberType pnType, String number) {
			// Type and number are stored as given, with no checks here, and the new entry is
			// returned so the panel can track it.
			PhoneNumber pn = new PhoneNumber(pnType, number);
			party.getPhoneNumbers().add(pn);
			return pn;
		}

		@Override
		public void updateEntity(PhoneNumber phoneNumber, PhoneNumberType pnType, String number) {
			phoneNumber.setType(pnType);
			phoneNumber.setNumber(number);
		}

		@Override
		public void removeEntity(Party party, PhoneNumber phoneNumber) {
			party.getPhoneNumbers().remove(phoneNumber);
		}

		@Override
		public Set<PhoneNumber> getEntities(Party party) {
			return party.getPhoneNumbers();
		}

		@Override
		public PhoneNumberType[] getTypes() {
			return PhoneNumberType.values();
		}

		@Override
		public PhoneNumberType getType(PhoneNumber pn) {
			return pn.getType();
		}

		@Override
		public String getText(PhoneNumber pn) {
			return pn.getNumber();
		}

		@Override
		public PhoneNumberType defaultType() {
			return PhoneNumberType.PHONE;
		}

	}
}
