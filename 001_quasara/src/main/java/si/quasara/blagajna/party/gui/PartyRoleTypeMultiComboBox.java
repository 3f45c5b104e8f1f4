/*
 * Offers a multi-select list of the party role types stored in the database, limited to types that
 * fit the current party class and whose required module is enabled. The constructor loads the
 * options while isPerson still holds its default of false, so it shows the organization-applicable
 * types. setPartyIsPerson stores the new party class and reloads the options. setSelectedRoles
 * then ticks the types of a party's roles among whatever options are loaded.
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

public class PartyRoleTypeMultiComboBox
        extends MultiComboBox
{
    public boolean isPerson;

	
	public PartyRoleTypeMultiComboBox()
    {
        initializeOptions();
    }

    
	private void initializeOptions()
    {
		// The session opened here is closed by the finally block in
		// getPartyRoleTypesBasedOnSettings, so it lives only for that one query.
		Session session = HibernateUtils.createSession();
		
		List<PartyRoleType> partyRoleTypes = getPartyRoleTypesBasedOnSettings(session);
		
		// Replacing the model drops the previous option list. The renderer below casts every item
		// to PartyRoleType, which holds because only query results go into the model.
		setModel(new DefaultComboBoxModel<>(partyRoleTypes.toArray()));
		setTextRenderer(new DefaultTextRenderer()
        {
            @Override
            protected String getText(Object item)
            {
                PartyRoleType partyRoleType = (PartyRoleType) item;
                return partyRoleType.getName();
            }
        });
	}
    
    private List<PartyRoleType> getPartyRoleTypesBasedOnSettings(Session session)
    {
        try {
            List<PartyRoleType> enabledTypes = new ArrayList<>();

            // Soft-deleted types are left out, and the rest arrive sorted by name, which is the
            // order the list shows.
            Query query = session.createQuery("SELECT prt FROM PartyRoleType prt " +
                    "WHERE prt.deleted = false ORDER BY prt.name");
            List<PartyRoleType> partyRoleTypes = query.list();
            for (PartyRoleType partyRoleType : partyRoleTypes) {
                AdvantikModule requiredModule = getRequiredModuleFor(partyRoleType);
                // A type with no entry in the module map is always offered. For example, a
                // CONSIGNEE type appears only when OUTWARD_CONSIGNMENT is enabled.
                boolean enabledByModule = requiredModule == null
                        || GlobalSettings.getInstance().isModuleEnabled(requiredModule);
                boolean isApplicableToPartyClass =
                        isPerson ? partyRoleType.isApplicableToPersons() : partyRoleType.isApplicableToOrganizations();
                if (enabledByModule && isApplicableToPartyClass) {
                    enabledTypes.add(partyRoleType);
                }
            }
            return enabledTypes;

        } finally {
            session.close();
        }
    }
    
    private AdvantikModule getRequiredModuleFor(PartyRoleType partyRoleType)
    {
        // The map is rebuilt on every call. Only three hardcoded kinds have a required module, and
        // any other kind, including a null one, yields null.
        Map<HardcodedPartyRoleType.HardcodedPartyRoleTypeType, AdvantikModule> requiredModules = new HashMap<>();
        requiredModules.put(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.REVERSE_RECIPIENT,
                AdvantikModule.REVERSES);
        requiredModules.put(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CONSIGNEE,
                AdvantikModule.OUTWARD_CONSIGNMENT);
        requiredModules.put(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CONSIGNER,
                AdvantikModule.INWARD_CONSIGNMENT);

        return requiredModules.get(partyRoleType.getHardcodedTypeType());
    }

    public void setPartyIsPerson(boolean isPerson)
    {
        // Writing the public field directly does not refresh the options, but this setter reloads
        // them.
        this.isPerson = isPerson;
        
        initializeOptions();
    }

    public void setSelectedRoles(Collection<PartyRole> roles)
    {
        // Clears any earlier selection first, so only the given roles' types end up ticked; an
        // empty collection leaves nothing selected.
        reset();
        for (PartyRole role : roles) {
            setItemSelected(role.getType(), true);
        }
    }
}
