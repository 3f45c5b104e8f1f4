/*
 * A multi-select combo box of organization units, each offered as an IdNameSummary and indented by
 * its depth in the unit tree. getOptions rebuilds three lookup maps from the tree under the
 * default party and keeps only units the current user can view. The selection getters, toggling
 * and rendering then translate between summaries and Party objects through those maps, so they
 * depend on getOptions having run. Toggling one unit can copy its new state to the other units of
 * its catalog and to its sub-units.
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

public class OrganizationUnitMultiComboBox extends EntityMultiComboBox<Party> {

    /**
     * When true, toggling a unit applies its new selected state to the sub-units returned by
     * PartyUtils.findSubUnits.
     */
    private boolean toggleChildrenOnParentChecked = true;

    /**
     * When true, toggling a unit applies its new selected state to every organization unit of that
     * unit's catalog.
     */
    private boolean toggleAllOrganizationUnitsInGroup = false;

    /**
     * The three maps are filled together by getOptions, and each offered unit uses the same
     * summary object as key or value in all of them.
     */
    private Map<IdNameSummary, Party> summaryToPartyMap;

    private Map<Party, IdNameSummary> partyToSummaryMap;

    private Map<IdNameSummary, Integer> summaryToLevelMap;


    public OrganizationUnitMultiComboBox() {
        super(Party.class);
        // While this stays disabled, MyTextRenderer.getAllText returns an empty string.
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
        // The maps are replaced on every call, so units that are no longer offered drop out of all
        // lookups.
        summaryToPartyMap = new HashMap<IdNameSummary, Party>();
        partyToSummaryMap = new HashMap<Party, IdNameSummary>();
        summaryToLevelMap = new HashMap<IdNameSummary, Integer>();

        List<IdNameSummary> list = new ArrayList<IdNameSummary>();

        // If the application is not running, the maps stay empty and no options are offered.
        if (!Application.isRunning()) {
            return list;
        }

        Map<Party, Integer> orgUnitToLevelMap = PartyUtils.getOrgUnitToSubLevelMap(Party.defaultParty());

        for (Map.Entry<Party, Integer> entry : orgUnitToLevelMap.entrySet()) {
            Party orgUnit = entry.getKey();

            // Units the user cannot view are neither offered nor mapped, so getParty and
            // getElement return null for them.
            if (User.currentUser().canViewDataFrom(orgUnit)) {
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
        // This counts every unit under the default party, not only those the user can view; the
        // box is shown only when there are at least two.
        setVisible(orgUnitToLevelMap.size() > 1);
    }

    @Override
    public Object getBoundPropertyValue() {
        return getSelectedOrganizationUnits();
    }

    @Override
    public void setBoundPropertyValue(Object value) {
        // Unchecked cast: the bound value must be a Collection of Party.
        setSelectedOrganizationUnits((Collection<Party>) value);
    }

    public List<Long> getSelectedOrganizationUnitIds() {
        List<Long> list = new ArrayList<Long>();

        for (IdNameSummary summary : getSelectedSummaries()) {
            list.add(Long.valueOf(summary.getId()));
        }

        return list;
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
            IdNameSummary summary = (IdNameSummary)getItemAt(i);
            list.add(Long.valueOf(summary.getId()));
        }

        return list;
    }

    public List<Party> getAllOrganizationUnits() {
        List<Party> list = new ArrayList<Party>(getItemCount());

        for (int i = 0; i < getItemCount(); i++) {
            IdNameSummary summary = (IdNameSummary)getItemAt(i);
            // Null items are skipped here, so the result holds only mapped units.
            if (summary != null) {
                list.add(getParty(summary));
            }
        }

        return list;
    }

    private Party getParty(IdNameSummary summary) {
        assert summary != null: "summary should not be null";
        return summaryToPartyMap.get(summary);
    }

    @Override
    protected void toggleSelected(Object element) {
        // The superclass toggles first, so isSelected below already reports the new state that is
        // copied to related units.
        super.toggleSelected(element);

        boolean elementNowSelected = isSelected(element);
        Party orgUnit = summaryToPartyMap.get(element);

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

    private void setOrganizationUnitSelected(Party subParty, boolean elementNowSelected) {
        IdNameSummary subSummary = getElement(subParty);
        setItemSelected(subSummary, elementNowSelected);
    }

    private IdNameSummary getElement(Party organizationUnit) {
        assert organizationUnit != null: "organizationUnit should not be null";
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
            return isAllItemsOptionEnabled() ? I18n.i18n("OrganizationUnitMultiComboBox.AllText", "<All organization units>") : "";
        }

        @Override
        protected String getText(Object obj) {
            IdNameSummary summary = (IdNameSummary)obj;

            // The map is null before the first getOptions call, and unknown summaries have no
            // level; both render at level 0.
            Integer level = summaryToLevelMap == null ? null : summaryToLevelMap.get(summary);
            if (level == null) {
                level = 0;
            }

            // Indents four spaces per level; for example, a level-2 unit is prefixed with 8
            // spaces.
            return StringUtils.leftPad("", 4 * level, ' ') + super.getText(obj);
        }

    }

}
