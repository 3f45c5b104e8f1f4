/*
 * Combo box model listing the organization units the current user may view, starting from the
 * default party and optionally preceded by a null entry. It keeps the party-to-level map so the
 * list renderer can indent each unit. setSelectedItem rejects any value that is not one of its
 * elements.
 */
package si.quasara.blagajna.common.gui;

import java.util.Map;

import javax.swing.DefaultComboBoxModel;

import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;

/**
 * Crna skrinjica, ki vsebuje subjekte.
 */
class OrganizationUnitComboBoxModel extends DefaultComboBoxModel {

    // za pridobivanje informacije o nivoju v posameznem partyju
    private Map<Party, Integer> partyLayerMap;

    public OrganizationUnitComboBoxModel() {
        this(false);
    }

    public OrganizationUnitComboBoxModel(boolean addNullelement) {
        this(addNullelement, false);
    }

    public OrganizationUnitComboBoxModel(boolean addNullElement, boolean showInternalUnits) {
        Party defaultParty = Party.defaultParty();

        // The null entry is added only when it is requested, the default party has sub-units, and
        // the user may view data from all units.
        if (addNullElement && !PartyUtils.findSubUnits(defaultParty).isEmpty() && User.currentUser().canViewDataFromAllOrganizationUnits()) {
            addElement(null);
        }

        partyLayerMap = PartyUtils.getOrgUnitToSubLevelMap(defaultParty, showInternalUnits);
        for (Party party : partyLayerMap.keySet()) {
            if (User.currentUser().canViewDataFrom(party)) {
                addElement(party);
            }
        }
    }

    @Override
    public void setSelectedItem(Object anObject) {
        // Null is accepted without a lookup, which also keeps containsObject from being called
        // with null.
        if (anObject == null || containsObject(anObject)) {
            super.setSelectedItem(anObject);
        } else {
            throw new IllegalArgumentException("Cannot set selected item, because " + anObject + " is not an element of this combo box!");
        }
    }

    public boolean containsObject(Object anObject) {
        // Linear scan using equals, so the cost of a membership check grows with the number of
        // units.
        for (int i = 0; i < getSize(); i++) {
            Object element = getElementAt(i);
            if (anObject.equals(element)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Party getSelectedItem() {
        return (Party) super.getSelectedItem();
    }

    public Map<Party, Integer> getPartyLayerMap() {
        return partyLayerMap;
    }
}
