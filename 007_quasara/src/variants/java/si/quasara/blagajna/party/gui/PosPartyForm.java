/*
 * Touch-screen party editor with a general-info panel on the left, a tabbed area of detail panels
 * beside it and a numeric keypad at the bottom. updateForm pushes one party, or null, into every
 * sub-panel. updateData first validates through the general-info panel and then writes each
 * panel's values back onto the party it returns. The anonymous general-info subclass reaches back
 * into the address and bank panels, so a party-register lookup also fills the address and bank
 * accounts. The photo panel exists only for persons when the photo module is enabled, so every use
 * checks it for null.
 */
package si.quasara.blagajna.party.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.gui.BorderAlignedPanel;
import si.quasara.common.gui.keyboard.NumPadTextInputKeyboard;
import si.quasara.common.gui.mgwidget.BigPosForm;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.i18n.I18n;

public class PosPartyForm<PARTY extends Party> extends JPanel
		implements BigPosForm{
	
	private PartyGeneralInfoPanel<PARTY> generalInfoPanel;
	private GeographicAddressForm geographicAddressForm;
	private RegisteredIdentifiersPanel<PARTY> registeredIdentifiersPanel;
	private PartyIdentifiersAndElectronicAddressesPanel<PARTY> contactsPanel;
	private BankAccountsPanel<PARTY> bankAccountsPanel;
	/**
	 * Null unless the party is a person and the person-photos module is enabled.
	 */
	private PersonPhotoForm photoForm;
	private MgTextArea descriptionTextArea;

	/**
	 * The same keypad is added at the bottom and returned by getLeftAdditionalButtons.
	 */
	private NumPadTextInputKeyboard keyboard;

	public PosPartyForm(boolean isPerson) {
		super(new BorderLayout(0, 10));

		registeredIdentifiersPanel = new RegisteredIdentifiersPanel<>(isPerson);
		registeredIdentifiersPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// geographicAddressForm and bankAccountsPanel are still null here; the overrides read the
		// outer fields when they are called, after the constructor has assigned them.
		generalInfoPanel = new PartyGeneralInfoPanel<PARTY>(isPerson, true){
			@Override
			protected Country getMainAddressCountry(){
				// The general-info panel takes its country from the main address entered in the
				// address tab.
				return PosPartyForm.this.geographicAddressForm.getMainAddressCountry();
			}
			
			@Override
			public void updateFormFromPartyDirectory(PartyRegisterData partyRegisterData){
				// One register lookup updates three panels: general info, main address and bank
				// accounts.
				PosPartyForm.this.generalInfoPanel.updateFormFromPartyRegister(partyRegisterData);
				PosPartyForm.this.geographicAddressForm.setDataAndUpdateForm(partyRegisterData.getMainGeographicAddress());
				PosPartyForm.this.bankAccountsPanel.updateForm(partyRegisterData.getBankAccountNumbers(), true);
			}
		};

		geographicAddressForm = new GeographicAddressForm(GeographicAddressType.MAIN);
		geographicAddressForm.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		geographicAddressForm.setDescriptionVisible(false);
		contactsPanel = new PartyIdentifiersAndElectronicAddressesPanel<>(isPerson, true, true, false, false);
		contactsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		bankAccountsPanel = new BankAccountsPanel<>();
		bankAccountsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		descriptionTextArea = new MgTextArea();
		descriptionTextArea.setRows(3);
		
		// Both conditions are needed, so a non-person never gets a photo tab even with the module
		// enabled.
		if(isPerson && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.PERSON_PHOTOS)){
			photoForm = new PersonPhotoForm();
			photoForm.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);

		// When present, the photo tab comes first.
		if(photoForm != null)
			tabbedPane.addTab(photoForm.getTitle(), photoForm);
		
		tabbedPane.addTab(I18n.i18n("PosPartyForm.Address", "Naslov"), new BorderAlignedPanel(geographicAddressForm, BorderLayout.NORTH));
		tabbedPane.addTab(I18n.i18n("PosPartyForm.RegisteredIdentifiers", "Identifiers"), new JScrollPane(new BorderAlignedPanel(registeredIdentifiersPanel, BorderLayout.NORTH), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		tabbedPane.addTab("Kontakt", new JScrollPane(new BorderAlignedPanel(contactsPanel, BorderLayout.NORTH), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		// The bank tab is shown only for non-persons, but the bank panel is still built, filled
		// and written back for persons too.
		if(!isPerson)
			tabbedPane.addTab(I18n.i18n("PosPartyForm.BankAccount", "Ban\u010dni ra\u010d."), new JScrollPane(new BorderAlignedPanel(bankAccountsPanel, BorderLayout.NORTH), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		tabbedPane.addTab(I18n.i18n("PosPartyForm.Comments", "Comments"), new JScrollPane(descriptionTextArea));

		JPanel panel = new JPanel(new BorderLayout(10, 0));
		panel.add(new BorderAlignedPanel(generalInfoPanel, BorderLayout.NORTH), BorderLayout.WEST);
		panel.add(tabbedPane, BorderLayout.CENTER);

		// The form sits at the top, with the keypad below it at the bottom.
		add(panel, BorderLayout.NORTH);

		keyboard = new NumPadTextInputKeyboard();
		add(keyboard, BorderLayout.SOUTH);
	}

	/**
	 * A null party clears the form; the address form and description get null explicitly, and the
	 * other panels receive null as passed.
	 */
	public void updateForm(PARTY data, boolean isClone) {
		generalInfoPanel.updateForm(data, isClone);
		geographicAddressForm.setDataAndUpdateForm(data == null ? null : data.getMainGeographicAddress(), isClone);
		registeredIdentifiersPanel.updateForm(data, isClone);
		contactsPanel.updateForm(data, isClone);
		bankAccountsPanel.updateForm(data, isClone);
		if(photoForm != null)
			photoForm.updateForm(data);
		descriptionTextArea.setText(data == null ? null : data.getDescription());
	}

	/**
	 * Validation runs before any field is written, and generalInfoPanel.updateData may return a
	 * different instance, so every later write targets the returned value.
	 */
	public PARTY updateData(Session session, PARTY data){
		validateForm(data);
		data = generalInfoPanel.updateData(session, data);
		data.setDescription(descriptionTextArea.getText());
		// updateData must run before getUpdatedData so the returned address reflects the current
		// field values.
		geographicAddressForm.updateData();
		data.setMainGeographicAddress(geographicAddressForm.getUpdatedData());

		registeredIdentifiersPanel.updateData(data);
		bankAccountsPanel.updateData(data);
		contactsPanel.updateData(data);
		if(photoForm != null)
			photoForm.updateData(data);

		return data;
	}

	private void validateForm(PARTY data){
		generalInfoPanel.validateForm(data);
	}

	/**
	 * Modification is judged from the general-info panel alone.
	 */
	public boolean isModified(PARTY data) {

		return generalInfoPanel.isModified(data);
	}

	public Component getLeftAdditionalButtons() {
		return keyboard;
	}

	public void setPartyName(String partyName) {
		generalInfoPanel.setPartyName(partyName);
	}

	/**
	 * The address is set with true as the clone flag, unlike updateForm, which passes the caller's
	 * flag.
	 */
	public void setFields(String partyName, String partyVatId,
			GeographicAddress geographicAddress) {
		generalInfoPanel.setPartyName(partyName);
		generalInfoPanel.setPartyVatId(partyVatId);
		geographicAddressForm.setDataAndUpdateForm(geographicAddress, true);
	}

	public void setPhoneNumbers(Set<PhoneNumber> phoneNumbers) {
		contactsPanel.setPhoneNumbers(phoneNumbers);
	}

}
