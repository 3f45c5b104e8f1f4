/*
 * Builds the point-of-sale party editor. A general info panel sits on the left, tabs for photo,
 * address, contacts, identity documents, bank accounts and comments sit on the right, and a
 * numeric on-screen keyboard sits below. Which tabs appear depends on whether the party is a
 * person and on which modules are enabled. updateForm pushes one party into every sub-panel.
 * updateData validates, lets the general panel return the party to fill, then copies each
 * sub-panel's values onto it. Sub-panels that are built but not shown as tabs still take part in
 * both calls.
 */
package si.quasara.blagajna.party.gui;

import java.awt.BorderLayout;
import java.awt.Component;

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
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.gui.BorderAlignedPanel;
import si.quasara.common.gui.keyboard.NumPadTextInputKeyboard;
import si.quasara.common.gui.mgwidget.BigPosForm;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.i18n.I18n;

public class PosPartyForm<PARTY extends Party> extends JPanel implements BigPosForm {

	private PartyGeneralInfoPanel<PARTY> generalInfoPanel;
	private GeographicAddressForm geographicAddressForm;
	private RegisteredIdentifiersPanel<PARTY> registeredIdentifiersPanel;
	private PartyIdentifiersAndElectronicAddressesPanel<PARTY> contactsPanel;
	private BankAccountsPanel<PARTY> bankAccountsPanel;
	private PersonPhotoForm photoForm;
	private MgTextArea descriptionTextArea;
	private NumPadTextInputKeyboard keyboard;

	public PosPartyForm(boolean person) {
		super(new BorderLayout(0, 10));

		// Used below: the identity documents tab appears only for persons, and only when guest
		// presences are enabled.
		boolean showHotelInfo = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.GUEST_PRESENCES);

		registeredIdentifiersPanel = new RegisteredIdentifiersPanel<>(person);
		registeredIdentifiersPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// These overrides reach geographicAddressForm and bankAccountsPanel, which are assigned
		// further down, so they must not run before the constructor has finished.
		generalInfoPanel = new PartyGeneralInfoPanel<PARTY>(person, true) {
			@Override
			public void updateFormFromPartyDirectory(PartyRegisterData data) {
				// Fills general info, main address and bank accounts from one party-register
				// lookup.
				PosPartyForm.this.generalInfoPanel.updateFormFromPartyRegister(data);
				PosPartyForm.this.geographicAddressForm.setDataAndUpdateForm(data.getMainGeographicAddress());
				PosPartyForm.this.bankAccountsPanel.updateForm(data.getBankAccountNumbers(), true);
			}

			@Override
			protected Country getMainAddressCountry() {
				return PosPartyForm.this.geographicAddressForm.getMainAddressCountry();
			}

		};

		geographicAddressForm = new GeographicAddressForm(GeographicAddressType.MAIN);
		geographicAddressForm.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		geographicAddressForm.setDescriptionVisible(false);

		contactsPanel = new PartyIdentifiersAndElectronicAddressesPanel<>(person, true, true, false, false);
		contactsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		bankAccountsPanel = new BankAccountsPanel<>();
		bankAccountsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		descriptionTextArea = new MgTextArea();
		descriptionTextArea.setRows(3);

		// photoForm stays null for non-persons or when PERSON_PHOTOS is off; every later use
		// checks for null first.
		if (person && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.PERSON_PHOTOS)) {
			photoForm = new PersonPhotoForm();
			photoForm.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		if (photoForm != null) {
			tabbedPane.addTab(photoForm.getTitle(), photoForm);
		}
		tabbedPane.addTab(I18n.i18n("PosPartyForm.Address", "Naslov"), new BorderAlignedPanel(geographicAddressForm, BorderLayout.NORTH));
		tabbedPane.addTab("Kontakt", new JScrollPane(new BorderAlignedPanel(contactsPanel, BorderLayout.NORTH), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		if (person && showHotelInfo) {
			tabbedPane.addTab(I18n.i18n("PosPartyForm.ID", "Osebni dok."), new JScrollPane(new BorderAlignedPanel(registeredIdentifiersPanel, BorderLayout.NORTH), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		}
		// The bank accounts tab is shown only for non-persons, though bankAccountsPanel is still
		// updated for persons.
		if (!person) {
			tabbedPane.addTab(I18n.i18n("PosPartyForm.BankAccount", "Bančni rač."), new JScrollPane(new BorderAlignedPanel(bankAccountsPanel, BorderLayout.NORTH), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		}
		tabbedPane.addTab(I18n.i18n("PosPartyForm.Comments", "Comments"), new JScrollPane(descriptionTextArea));

		JPanel panel = new JPanel(new BorderLayout(10, 0));
		panel.add(new BorderAlignedPanel(generalInfoPanel, BorderLayout.NORTH), BorderLayout.WEST);
		panel.add(tabbedPane, BorderLayout.CENTER);
		add(panel, BorderLayout.NORTH);

		keyboard = new NumPadTextInputKeyboard();
		add(keyboard, BorderLayout.SOUTH);
	}

	public void updateForm(PARTY party, boolean creatingNew) {
		generalInfoPanel.updateForm(party, creatingNew);
		geographicAddressForm.setDataAndUpdateForm(party == null ? null : party.getMainGeographicAddress(), creatingNew);
		registeredIdentifiersPanel.updateForm(party, creatingNew);
		contactsPanel.updateForm(party, creatingNew);
		bankAccountsPanel.updateForm(party, creatingNew);
		if (photoForm != null) {
			photoForm.updateForm(party);
		}
		descriptionTextArea.setText(party == null ? null : party.getDescription());
	}

	public PARTY updateData(Session session, PARTY party) {
		// Validation runs before any value is copied onto the party.
		validateForm(party);
		// The general panel may return a different party than the one passed in. All later values
		// go onto the returned one, so callers must use this method's result.
		party = generalInfoPanel.updateData(session, party);
		party.setDescription(descriptionTextArea.getText());
		// The address form is first updated from its fields, and only then is its result stored as
		// the main address.
		geographicAddressForm.updateData();
		party.setMainGeographicAddress(geographicAddressForm.getUpdatedData());
		registeredIdentifiersPanel.updateData(party);
		bankAccountsPanel.updateData(party);
		contactsPanel.updateData(party);
		if (photoForm != null) {
			photoForm.updateData(party);
		}
		return party;
	}

	private void validateForm(PARTY party) {
		generalInfoPanel.validateForm(party);
	}

	public boolean isModified(PARTY updatedData) {
		// Only the general info panel is compared, so edits made only in the tabs are not reported
		// as a modification.
		return generalInfoPanel.isModified(updatedData);
	}

	public Component getLeftAdditionalButtons() {
		// The numeric keyboard is what this BigPosForm offers as its left additional buttons.
		return keyboard;
	}

	public void setPartyName(String partyName) {
		generalInfoPanel.setPartyName(partyName);
	}

	/**
	 * Prefills name, VAT id and main address; the address form gets the same true flag that
	 * updateForm passes as creatingNew.
	 */
	public void setFields(String partyName, String partyVatId, GeographicAddress mainGeographicAddress) {
		generalInfoPanel.setPartyName(partyName);
		generalInfoPanel.setPartyVatId(partyVatId);
		geographicAddressForm.setDataAndUpdateForm(mainGeographicAddress, true);
	}

}
