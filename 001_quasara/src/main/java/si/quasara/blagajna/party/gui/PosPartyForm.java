/*
 * Builds the large point-of-sale editor for a person or organization. General info sits on the
 * left; tabs hold the address, contacts, bank accounts (organizations only) and comments; a
 * numeric on-screen keyboard sits at the bottom. updateForm fills every sub-panel from a party,
 * and updateData validates, copies the edits back in a fixed order and returns the resulting
 * party. Data looked up in the party register flows from the general info panel into the address
 * form and the bank accounts panel through the overridden callback.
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

public class PosPartyForm<PARTY extends Party>
        extends JPanel
        implements BigPosForm
{
    private PartyGeneralInfoPanel<PARTY> generalInfoPanel;
    private GeographicAddressForm geographicAddressForm;
    private PartyIdentifiersAndElectronicAddressesPanel<PARTY> contactsPanel;
    private BankAccountsPanel<PARTY> bankAccountsPanel;
    private MgTextArea descriptionTextArea;

    private NumPadTextInputKeyboard keyboard;

    public PosPartyForm(boolean isPerson)
    {
        super(new BorderLayout(0, 10));

        generalInfoPanel = new PartyGeneralInfoPanel<PARTY>(isPerson, true)
        {
            @Override
            public void updateFormFromPartyDirectory(PartyRegisterData partyRegisterData)
            {
                // The callback reaches its sibling panels through the outer instance. Those fields
                // are assigned only after this anonymous panel is built, so the callback cannot
                // use them during construction.
                PosPartyForm.this.generalInfoPanel.
                        updateFormFromPartyRegister(partyRegisterData);
                PosPartyForm.this.geographicAddressForm
                        .setDataAndUpdateForm(partyRegisterData.getMainGeographicAddress());
                PosPartyForm.this.bankAccountsPanel.updateForm(partyRegisterData.getBankAccounts(), true);
            }

            @Override
            protected Country getMainAddressCountry()
            {
                // The general panel takes its country from the address form, so anything
                // country-dependent there follows the address tab.
                return PosPartyForm.this.geographicAddressForm.getMainAddressCountry();
            }
        };
        geographicAddressForm = new GeographicAddressForm(GeographicAddressType.MAIN);
        geographicAddressForm.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        geographicAddressForm.setDescriptionVisible(false);
        contactsPanel = new PartyIdentifiersAndElectronicAddressesPanel<PARTY>(
                isPerson, true, true, false);
        contactsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        bankAccountsPanel = new BankAccountsPanel<PARTY>();
        bankAccountsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        descriptionTextArea = new MgTextArea();
        int numberOfDescriptionRows = 3;
        descriptionTextArea.setRows(numberOfDescriptionRows);

        // Tabs
        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        tabbedPane.addTab(I18n.i18n("PosPartyForm.Address", "Naslov"), new BorderAlignedPanel(geographicAddressForm, BorderLayout.NORTH));
        tabbedPane.addTab("Kontakt", new JScrollPane(new BorderAlignedPanel(contactsPanel, BorderLayout.NORTH),
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        // The bank account tab is added only for organizations, yet bankAccountsPanel is still
        // filled in updateForm and read in updateData for persons too.
        if (!isPerson) {
            tabbedPane.addTab(I18n.i18n("PosPartyForm.BankAccount", "Ban\u010dni ra\u010d."), new JScrollPane(
                    new BorderAlignedPanel(bankAccountsPanel, BorderLayout.NORTH), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        }
        tabbedPane.addTab(I18n.i18n("PosPartyForm.Comments", "Comments"), new JScrollPane(descriptionTextArea));

        JPanel panel = new JPanel(new BorderLayout(10, 0));
        panel.add(new BorderAlignedPanel(generalInfoPanel, BorderLayout.NORTH), BorderLayout.WEST);
        panel.add(tabbedPane, BorderLayout.CENTER);
        add(panel, BorderLayout.NORTH);

        this.keyboard = new NumPadTextInputKeyboard();
        add(keyboard, BorderLayout.SOUTH);
    }


    public void updateForm(PARTY party, boolean isClone)
    {
        generalInfoPanel.updateForm(party, isClone);
        // A null party clears the address form and the description text, while the other panels
        // receive the null as it is.
        geographicAddressForm.setDataAndUpdateForm(party == null ?
                null : party.getMainGeographicAddress(), isClone);
        contactsPanel.updateForm(party, isClone);
        bankAccountsPanel.updateForm(party, isClone);
        descriptionTextArea.setText(party == null ? null : party.getDescription());
    }


    public PARTY updateData(Session session, PARTY party)
    {
        // If validation throws, nothing has yet been copied into the party.
        validateForm(party);

        // The general panel may return a different party instance, so the remaining steps work on
        // its result rather than on the argument.
        party = generalInfoPanel.updateData(session, party);
        party.setDescription(descriptionTextArea.getText());
        // updateData must run before getUpdatedData so that the address read back includes the
        // edits made in the form.
        geographicAddressForm.updateData();
        party.setMainGeographicAddress(geographicAddressForm.getUpdatedData());
        bankAccountsPanel.updateData(party);
        contactsPanel.updateData(party);

        return party;
    }


    private void validateForm(PARTY party)
    {
        generalInfoPanel.validateForm(party);
    }


    public boolean isModified(PARTY party)
    {
        // Only the general info panel is compared, so edits made only in the address, contact,
        // bank or comment tabs do not count as modifications.
        return generalInfoPanel.isModified(party);
    }

    public Component getLeftAdditionalButtons()
    {
        // Returns the same keyboard instance that the constructor placed in the SOUTH region.
        return keyboard;
    }


    public void setPartyName(String name)
    {
        generalInfoPanel.setPartyName(name);
    }


    public void setFields(String companyName, String companyVatID, GeographicAddress address)
    {
        generalInfoPanel.setPartyName(companyName);
        generalInfoPanel.setPartyVatId(companyVatID);
        // Sets the name, VAT ID and address only, leaving contacts, bank accounts and description
        // as they were.
        geographicAddressForm.setDataAndUpdateForm(address, true);
    }


    public void setPhoneNumbers(Set<PhoneNumber> phoneNumbers)
    {
        contactsPanel.setPhoneNumbers(phoneNumbers);
    }

}
