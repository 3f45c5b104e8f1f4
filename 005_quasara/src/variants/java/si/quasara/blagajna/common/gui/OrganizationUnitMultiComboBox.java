/*
 * Multi-select combo box of the organization units the current user may view, each indented by its
 * level under the default party. getOptions rebuilds three lookup maps that link each
 * IdNameSummary option to its party and level. The selection getters, setters and the text
 * renderer all read those maps, so they are empty until options are loaded. Toggling a unit can
 * also toggle the other units of its catalog and its sub-units, depending on two flags. The
 * all-items option is turned off in the constructor.
 */
package si.quasara.blagajna.common.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.IdNameSummary;
import si.quasara.common.util.StringUtils;

/**
 * MultiComboBox z organizacijskimi enotami, ki jih uporabnik lahko vidi, zamaknjenimi glede na nivo.
 */
public class OrganizationUnitMultiComboBox extends EntityMultiComboBox<Party> {

    /**
     * By default, checking a unit also checks its sub-units, but not the other units of its
     * catalog.
     */
    private boolean toggleChildrenOnParentChecked = true;
    private boolean toggleAllOrganizationUnitsInGroup = false;
    private Map<IdNameSummary, Party> summaryToPartyMap;
    private Map<Party, IdNameSummary> partyToSummaryMap;
    private Map<IdNameSummary, Integer> summaryToLevelMap;

    public OrganizationUnitMultiComboBox() {
        super(Party.class);
        setAllItemsOptionEnabled(false);
        setTextRenderer(new MyTextRenderer());
    }

    public void setToggleChildrenOnParentChecked(boolean toggleChildrenOnParentChecked) {
        this.toggleChildrenOnParentChecked = toggleChildrenOnParentChecked;
    }

    public boolean isToggleAllOrganizationUnitsInGroup() {
        return toggleAllOrganizationUnitsInGroup;
    }

    public void setToggleAllOrganizationUnitsInGroup(boolean toggleAllOrganizationUnitsInGroup) {
        this.toggleAllOrganizationUnitsInGroup = toggleAllOrganizationUnitsInGroup;
    }

    @Override
    protected Collection<IdNameSummary> getOptions() {
        // New maps on each call drop the entries from any earlier load; when the application is
        // not running they stay empty and no options are offered.
        summaryToPartyMap = new HashMap<IdNameSummary, Party>();
        partyToSummaryMap = new HashMap<Party, IdNameSummary>();
        summaryToLevelMap = new HashMap<IdNameSummary, Integer>();
        List<IdNameSummary> list = new ArrayList<IdNameSummary>();

        if (!Application.isRunning()) { // remove when IDEA fixed its broken form editor
            return list;
        }

        Map<Party, Integer> orgUnitToLevelMap = PartyUtils.getOrgUnitToSubLevelMap(Party.defaultParty());
        for (Map.Entry<Party, Integer> entry : orgUnitToLevelMap.entrySet()) {
            Party orgUnit = entry.getKey();
            if (User.currentUser().canViewDataFrom(orgUnit)) {
                // Units the user may not view get no summary, so they never appear in the maps and
                // cannot be looked up later.
                IdNameSummary summary = new IdNameSummary(orgUnit.getId(), orgUnit.getName());
                list.add(summary);
                partyToSummaryMap.put(orgUnit, summary);
                summaryToPartyMap.put(summary, orgUnit);
                summaryToLevelMap.put(summary, entry.getValue());
            }
        }
        return list;
    }

    @Override
    protected void updateVisibilityBasedOnAvailableOptions() {
        Map<Party, Integer> orgUnitToLevelMap = PartyUtils.getOrgUnitToSubLevelMap(Party.defaultParty());
        // Counts every unit under the default party, not only the ones the user may view, so the
        // box is shown whenever more than one exists.
        setVisible(orgUnitToLevelMap.size() > 1);
    }

    @Override
    public Object getBoundPropertyValue() {
        return getSelectedOrganizationUnits();
    }

    @Override
    public void setBoundPropertyValue(Object value) {
        // Expects a collection of parties; the cast is unchecked.
        setSelectedOrganizationUnits((Collection<Party>) value);
    }


    public List<Party> getSelectedOrganizationUnits() {
        List<Party> list = new ArrayList<Party>();
        for (IdNameSummary summary : getSelectedSummaries()) {
            list.add(getParty(summary));
        }
        return list;
    }

    public void setSelectedOrganizationUnits(Collection<Party> organizationUnits) {
        setSelectedEntities(organizationUnits);
    }

    public List<Long> getAllOrganizationUnitIds() {
        List<Long> list = new ArrayList<Long>(getItemCount());
        for (int i = 0; i < getItemCount(); i++) {
            IdNameSummary summary = getItemAt(i);
            list.add(summary.getId());
        }
        return list;
    }

    public List<Party> getAllOrganizationUnits() {
        List<Party> list = new ArrayList<Party>(getItemCount());
        for (int i = 0; i < getItemCount(); i++) {
            IdNameSummary summary = getItemAt(i);
            // Skipping null keeps getParty's assertion from firing.
            if (summary != null) { // option for <All> is null
                list.add(getParty(summary));
            }
        }
        return list;
    }


    private Party getParty(IdNameSummary summary) {
        assert summary != null : "summary should not be null";
        return summaryToPartyMap.get(summary);
    }

    @Override
    protected void toggleSelected(Object element) {
        // The super call flips this element first, and its resulting state is then copied to
        // related units, so they follow the clicked unit instead of each flipping on its own.
        super.toggleSelected(element);

        boolean elementNowSelected = isSelected(element);
        Party orgUnit = summaryToPartyMap.get(element);
        // Catalog siblings are set first, then sub-units; with both flags on, a sub-unit in the
        // same catalog ends with the same state either way.
        if (toggleAllOrganizationUnitsInGroup) {
            for (Party otherOrgUnit : orgUnit.getCatalogOrThrowException().getOrganizationUnits()) {
                setOrganizationUnitSelected(otherOrgUnit, elementNowSelected);
            }
        }

        if (toggleChildrenOnParentChecked) {
            for (Party subParty : PartyUtils.findSubUnits(orgUnit, false, true)) {
                setOrganizationUnitSelected(subParty, elementNowSelected);
            }
        }
    }

    private void setOrganizationUnitSelected(Party otherOrgUnit, boolean elementNowSelected) {
        IdNameSummary otherSummary = getElement(otherOrgUnit);
        // A party without a summary, such as one the user may not view, is passed on as null.
        setItemSelected(otherSummary, elementNowSelected);
    }

    private IdNameSummary getElement(Party organizationUnit) {
        assert organizationUnit != null : "organizationUnit should not be null";
        return partyToSummaryMap.get(organizationUnit);
    }

    public boolean isOrganizationUnitSelected(Party organizationUnit) {
        return isSelected(getElement(organizationUnit));
    }

    private class MyTextRenderer extends EntityMultiComboBox.MyTextRenderer {

        public MyTextRenderer() {
            super("", "");
        }

        @Override
        public String getAllText() {
            // Empty unless the all-items option is on, which the outer constructor turns off.
            return isAllItemsOptionEnabled() ? I18n.i18n("OrganizationUnitMultiComboBox.AllText", "<All organization units>") : "";
        }

        @Override
        protected String getText(Object obj) {
            IdNameSummary summary = (IdNameSummary) obj;
            // Falls back to level 0 before options are loaded or for an unknown summary; level 1
            // gives 4 leading spaces.
            Integer level = summaryToLevelMap == null ? null : summaryToLevelMap.get(summary);
            if (level == null) {
                level = 0;
            }
            return StringUtils.leftPad("", 4 * level, ' ') + super.getText(obj);
        }
    }

}
