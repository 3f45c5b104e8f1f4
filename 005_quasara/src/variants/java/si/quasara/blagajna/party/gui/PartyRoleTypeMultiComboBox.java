/*
 * A multi-select combo box of party role types. It offers only the non-deleted types that suit the
 * current party class (person or organization) and whose required module, if any, is enabled. The
 * options are loaded in the constructor and reloaded on each setPartyIsPerson call. Because
 * `isPerson` starts as false, the first list holds the types applicable to organizations.
 * setSelectedRoles clears the ticks and then ticks the type of each given role.
 */
package si.quasara.blagajna.party.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.PartyRole;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.common.gui.MultiComboBox;
import si.quasara.common.hibernate.HibernateUtils;

public class PartyRoleTypeMultiComboBox extends MultiComboBox {

    public boolean isPerson;

    public PartyRoleTypeMultiComboBox() {
        initializeOptions();
    }

    private void initializeOptions() {
        // This session is closed in the finally block of getPartyRoleTypesBasedOnSettings, not
        // here.
        Session session = HibernateUtils.createSession();

        List<PartyRoleType> roleTypes = getPartyRoleTypesBasedOnSettings(session);

        setModel(new DefaultComboBoxModel(roleTypes.toArray()));
        setTextRenderer(new DefaultTextRenderer() {
            @Override
            protected String getText(Object value) {
                return ((PartyRoleType) value).getName();
            }
        });
    }

    private List<PartyRoleType> getPartyRoleTypesBasedOnSettings(Session session) {
        try{
            List<PartyRoleType> partyRoleTypesBasedOnSettings = new ArrayList<>();

            // LEFT JOIN FETCH loads each type's customPropertyTarget in the same query, so it is
            // available after the session closes. Types without a target are still returned.
            Query query = session.createQuery("SELECT prt FROM PartyRoleType prt LEFT JOIN FETCH prt.customPropertyTarget WHERE prt.deleted = false ORDER BY prt.name");
            for(PartyRoleType prt : ((List<PartyRoleType>) query.list())) {
                AdvantikModule requiredModule = getRequiredModuleFor(prt);
                // A type that needs no module passes this check.
                boolean isRequiredModuleEnabled = requiredModule == null || GlobalSettings.getInstance().isModuleEnabled(requiredModule);
                boolean isApplicableToPartyClass = this.isPerson? prt.isApplicableToPersons() : prt.isApplicableToOrganizations();

                if (isRequiredModuleEnabled && isApplicableToPartyClass) {
                    partyRoleTypesBasedOnSettings.add(prt);
                }
            }

            return partyRoleTypesBasedOnSettings;
        }
        finally {
            session.close();
        }
    }

    private AdvantikModule getRequiredModuleFor(PartyRoleType prt) {
        // Only these three hardcoded role types require a module. For any other type, including
        // one with no hardcoded kind, get returns null and the type needs no module.
        Map<HardcodedPartyRoleType.HardcodedPartyRoleTypeType, AdvantikModule> requiredModules = new HashMap<>();
        requiredModules.put(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.REVERSE_RECIPIENT, AdvantikModule.REVERSES);
        requiredModules.put(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CONSIGNEE, AdvantikModule.OUTWARD_CONSIGNMENT);
        requiredModules.put(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CONSIGNER, AdvantikModule.INWARD_CONSIGNMENT);

        return requiredModules.get(prt.getHardcodedTypeType());
    }

    public void setPartyIsPerson(boolean isPerson) {
        this.isPerson = isPerson;
        initializeOptions();
    }

    public void setSelectedRoles(Collection<PartyRole> roles) {
        // The previous ticks are cleared first, so the result reflects only `roles`.
        this.reset();
        for (PartyRole role : roles) {
            this.setItemSelected(role.getType(), true);
        }
    }

}
