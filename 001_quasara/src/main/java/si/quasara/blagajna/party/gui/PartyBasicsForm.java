/*
 * Builds the party editing panel from a general info panel, a main address form, a contacts panel,
 * a comment area and one checkbox per role type that is not deleted. setDataAndUpdateForm fills
 * all of them from a party, isModified compares them with it, and updateData writes them back into
 * it inside the caller's Hibernate session. The role types are read once in the constructor
 * through a short-lived session. The general info panel is told the enabled roles after every
 * checkbox change and after every fill.
 */
package si.quasara.blagajna.party.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.hibernate.Session;

import si.quasara.blagajna.party.PartyRoleTypeManager;
import si.quasara.blagajna.party.dao.PartyRoleTypeDAO;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType.HardcodedPartyRoleTypeType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRole;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.gui.BorderAlignedPanel;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.ObjectUtils;

/**
 * Basic data of a party in the manager's party form: general info, main address, contacts, the
 * party's roles and a comment. Each role checkbox change fires the "roleEnabled" property change.
 * Roles that have no form of their own (not hard-coded and not the maker's customer role) are
 * added and removed here.
 */
public class PartyBasicsForm<PARTY extends Party> extends JPanel {
    private final PartyGeneralInfoPanel<PARTY> generalInfoPanel;
    private final GeographicAddressForm geographicAddressForm;
    private final PartyIdentifiersAndElectronicAddressesPanel<PARTY> contactsPanel;
    private final MgTextArea commentTextArea;
    /**
     * Filled once in the constructor in the order the DAO returns, so the checkboxes on screen,
     * the update loop and isModified all walk the roles in that same order.
     */
    private final Map<PartyRoleType, MgCheckBox> roleCheckBoxes = new LinkedHashMap<PartyRoleType, MgCheckBox>();
    /**
     * Used only when setDataAndUpdateForm gets a null party: then only this role's checkbox starts
     * selected, and a null value leaves every checkbox clear.
     */
    private PartyRoleType selectedPartyRoleType;

    public PartyBasicsForm(boolean isPerson) {
        super(new BorderLayout(10, 0));
        // These overrides use geographicAddressForm, which is assigned only after this constructor
        // call returns, so they work only once the whole form is built.
        generalInfoPanel = new PartyGeneralInfoPanel<PARTY>(isPerson, false) {
            @Override
            public void updateFormFromPartyDirectory(PartyRegisterData partyRegisterData) {
                // Fills the general info and the main address from register data, so one lookup
                // updates both parts of the form.
                generalInfoPanel.updateFormFromPartyRegister(partyRegisterData);
                geographicAddressForm.setDataAndUpdateForm(partyRegisterData.getMainGeographicAddress());
            }

            @Override
            protected Country getMainAddressCountry() {
                return geographicAddressForm.getMainAddressCountry();
            }
        };
        geographicAddressForm = new GeographicAddressForm(GeographicAddressType.MAIN);
        geographicAddressForm.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contactsPanel = new PartyIdentifiersAndElectronicAddressesPanel<PARTY>(isPerson);
        contactsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        commentTextArea = new MgTextArea();
        commentTextArea.setRows(5);

        JPanel rolesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        rolesPanel.setBorder(BorderFactory.createTitledBorder(I18n.i18n("PartyBasicsForm.Roles", "Roles")));
        // The session only loads role types and is closed in finally even if loading fails. The
        // checkboxes keep role type objects from this closed session, which is why updateData
        // reloads them with loadInSession.
        Session session = HibernateUtils.createSession();
        try {
            for (PartyRoleType partyRoleType : PartyRoleTypeDAO.getInstance(session).findAllNotDeleted()) {
                final MgCheckBox checkBox = new MgCheckBox(partyRoleType.getName());
                checkBox.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        // The enabled set is read from all checkboxes after this one changed. The
                        // old value sent is the opposite of the new one, e.g. checking a box fires
                        // false to true, so listeners always get a real change.
                        generalInfoPanel.updateForSelectedRoles(getEnabledPartyRoleTypesWithoutSession());
                        firePropertyChange("roleEnabled", !checkBox.isSelected(), checkBox.isSelected());
                    }
                });
                roleCheckBoxes.put(partyRoleType, checkBox);
                rolesPanel.add(checkBox);
            }
        } finally {
            session.close();
        }

        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        tabbedPane.addTab(I18n.i18n("PartyBasicsForm.Address", "Address"), new BorderAlignedPanel(geographicAddressForm, BorderLayout.NORTH));
        tabbedPane.addTab(I18n.i18n("PartyBasicsForm.Contacts", "Contacts"), new JScrollPane(new BorderAlignedPanel(contactsPanel, BorderLayout.NORTH)));
        tabbedPane.addTab(I18n.i18n("PartyBasicsForm.Comments", "Comments"), new JScrollPane(commentTextArea));

        JPanel rightPanel = new JPanel(new BorderLayout(0, 10));
        rightPanel.add(rolesPanel, BorderLayout.NORTH);
        rightPanel.add(tabbedPane, BorderLayout.CENTER);
        add(new BorderAlignedPanel(generalInfoPanel, BorderLayout.NORTH), BorderLayout.WEST);
        add(rightPanel, BorderLayout.CENTER);
    }

    /**
     * The role that a new party starts with, for example the role that the parties list shows.
     */
    public void setSelectedPartyRoleType(PartyRoleType selectedPartyRoleType) {
        this.selectedPartyRoleType = selectedPartyRoleType;
    }

    /**
     * A null party means a new one: only the checkbox of selectedPartyRoleType starts selected.
     * For example, if the list shows customers, a new party starts with just the customer role.
     * Otherwise each box mirrors party.hasRole.
     */
    public void setDataAndUpdateForm(PARTY party, boolean isClone) {
        generalInfoPanel.updateForm(party, isClone);
        geographicAddressForm.setDataAndUpdateForm(party == null ? null : party.getMainGeographicAddress(), isClone);
        contactsPanel.updateForm(party, isClone);
        commentTextArea.setText(party == null ? null : party.getDescription());
        for (Map.Entry<PartyRoleType, MgCheckBox> entry : roleCheckBoxes.entrySet()) {
            entry.getValue().setSelected(party == null ? entry.getKey().equals(selectedPartyRoleType) : party.hasRole(entry.getKey()));
        }
        // setSelected fires the item listener only when a box actually changes, so this call keeps
        // the general info panel current even when no checkbox changed state.
        generalInfoPanel.updateForSelectedRoles(getEnabledPartyRoleTypesWithoutSession());
    }

    public PARTY updateData(Session session, PARTY party) {
        // Validation runs first, so bad input throws before the party is touched. The general info
        // panel may return a different party object, so later steps use the returned one.
        generalInfoPanel.validateForm(party);
        party = generalInfoPanel.updateData(session, party);
        party.setDescription(commentTextArea.getText());
        // The address form must copy its fields into its own data before getUpdatedData reads
        // them.
        geographicAddressForm.updateData();
        party.setMainGeographicAddress(geographicAddressForm.getUpdatedData());
        contactsPanel.updateData(party);
        for (Map.Entry<PartyRoleType, MgCheckBox> entry : roleCheckBoxes.entrySet()) {
            PartyRoleType partyRoleType = entry.getKey();
            // Such roles are left as they are here, whatever their checkbox says.
            if (isRoleHandledByOwnForm(partyRoleType)) {
                continue;
            }
            PartyRole role = party.getRole(partyRoleType);
            if (entry.getValue().isSelected() && role == null) {
                // The role type came from the constructor's closed session, so it is loaded into
                // the given session before the new role refers to it.
                party.addRole(new PartyRole(HibernateUtils.loadInSession(session, partyRoleType), party));
            } else if (!entry.getValue().isSelected() && role != null) {
                party.removeRole(role);
            }
        }
        return party;
    }

    /**
     * Hard-coded roles and the maker's customer role are added by the party form and its role forms.
     */
    private static boolean isRoleHandledByOwnForm(PartyRoleType partyRoleType) {
        return partyRoleType.isHardcoded()
                || partyRoleType.equals(PartyRoleTypeManager.getInstance().getQuasaraStrankaPartyRoleType());
    }

    /**
     * A null party or a null description counts as an empty comment. With a null party every
     * checked role box counts as a change, so a new party whose starting role is checked reports
     * itself as modified.
     */
    public boolean isModified(PARTY party) {
        if (generalInfoPanel.isModified(party) || geographicAddressForm.isModified()
                || ObjectUtils.isDifferent(commentTextArea.getText(), party == null || party.getDescription() == null ? "" : party.getDescription())) {
            return true;
        }
        for (Map.Entry<PartyRoleType, MgCheckBox> entry : roleCheckBoxes.entrySet()) {
            boolean hasRole = party != null && party.hasRole(entry.getKey());
            if (hasRole != entry.getValue().isSelected()) {
                return true;
            }
        }
        return false;
    }

    public boolean isRoleEnabled(PartyRoleType partyRoleType) {
        MgCheckBox checkBox = roleCheckBoxes.get(partyRoleType);
        // Role types that had no checkbox when the form was built count as not enabled.
        return checkBox != null && checkBox.isSelected();
    }

    /**
     * Returns the state of the first role type with this hard-coded type, and false when no loaded
     * role type has it.
     */
    public boolean isRoleEnabled(HardcodedPartyRoleTypeType type) {
        for (Map.Entry<PartyRoleType, MgCheckBox> entry : roleCheckBoxes.entrySet()) {
            if (entry.getKey().isHardcodedType(type)) {
                return entry.getValue().isSelected();
            }
        }
        return false;
    }

    public Set<PartyRoleType> getEnabledPartyRoleTypesWithoutSession() {
        // Built from the checkboxes alone, without any database access, as a new set on each call.
        Set<PartyRoleType> enabled = new HashSet<PartyRoleType>();
        for (Map.Entry<PartyRoleType, MgCheckBox> entry : roleCheckBoxes.entrySet()) {
            if (entry.getValue().isSelected()) {
                enabled.add(entry.getKey());
            }
        }
        return enabled;
    }

    public String getPartyName() {
        return generalInfoPanel.getPartyName();
    }

    public String getPartyCode() {
        return generalInfoPanel.getPartyCode();
    }

    public void setPartyName(String partyName) {
        generalInfoPanel.setPartyName(partyName);
    }

    public void setFields(String organizationName, String organizationVatId, GeographicAddress geographicAddress) {
        generalInfoPanel.setPartyName(organizationName);
        generalInfoPanel.setPartyVatId(organizationVatId);
        geographicAddressForm.setDataAndUpdateForm(geographicAddress, true);
    }

    public void setPhoneNumbers(Set<PhoneNumber> phoneNumbers) {
        contactsPanel.setPhoneNumbers(phoneNumbers);
    }

    public MgTextArea getCommentTextArea() {
        return commentTextArea;
    }
}
