/*
 * Multi-select of user roles that can be narrowed to a fixed set of basic role names and can
 * preselect a default role. The constructor reads the full option list once and splits it into all
 * options and basic options. It then picks the default role by the organization unit's business
 * type. setBasicRoles and unsetBasicRoles switch the shown options between these two lists.
 */
package si.quasara.blagajna.common.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitBusinessType;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.user.data.Role;
import si.quasara.common.data.IdNameSummary;

public class RoleMultiComboBox extends EntityMultiComboBox<Role> {

    /**
     * Role names are compared in upper case against this set, so option names match whatever their
     * case.
     */
    private static final Set<String> BASIC_ROLES;
    private static final String DEFAULT_ROLE_NAME = "NATAKAR";
    private static final String DEFAULT_STORE_ROLE_NAME = "OSEBJE";
    static {
        BASIC_ROLES = new HashSet<String>();
        BASIC_ROLES.add(DEFAULT_ROLE_NAME);
        BASIC_ROLES.add("KUHAR");
        BASIC_ROLES.add("KUHINJA");
        BASIC_ROLES.add("ČISTILKA");
        BASIC_ROLES.add(DEFAULT_STORE_ROLE_NAME);
    }
    
    private IdNameSummary defaultRoleSummary;
    private List<IdNameSummary> basicOptions;
    private Collection<? extends IdNameSummary> allOptions;
    private boolean isBasicRolesSet = false;
    
    public RoleMultiComboBox() {
        super(Role.class);
        // When every role is selected, the full set is returned instead of an empty collection.
        setReturnEmptyCollectionWhenAllItemsSelected(false);
        basicOptions = new ArrayList<IdNameSummary>();
        // The options are read only once, at construction, so roles added later do not appear
        // until a new combo box is built.
        allOptions = getOptions();
        boolean isStore = OrganizationUnitSettings.getInstance().getOrganizationUnitBusinessType().equals(OrganizationUnitBusinessType.STORE);
        for (IdNameSummary summary : allOptions) {
            if(summary!=null) {
                String name = summary.getName().toUpperCase();
                // Store units use DEFAULT_STORE_ROLE_NAME and all other business types use
                // DEFAULT_ROLE_NAME. If several options match, the last one wins.
                if (!isStore && name.equals(DEFAULT_ROLE_NAME)) {
                    defaultRoleSummary = summary;
                } else if (isStore && name.equals(DEFAULT_STORE_ROLE_NAME)) {
                    defaultRoleSummary = summary;
                }
                if (BASIC_ROLES.contains(name)) {
                    basicOptions.add(summary);
                }
            }
        }
    }
    
    public Set<Role> getSelectedRoles(Session session) {
        return getSelectedEntities(session);
    }

    public void setSelectedRoles(Collection<Role> roles) {
        setSelectedEntities(roles);
    }

    public void setBasicRoles() {
        setOptions(basicOptions);
        isBasicRolesSet = true;
    }
    
    public void unsetBasicRoles() {
        // Restores the full list only after setBasicRoles, so calling this on its own does not
        // reset the options.
        if(isBasicRolesSet) {
            setOptions(allOptions);
            isBasicRolesSet = false;
        }
    }

    public void setDefaultRoleSelected() {
        // Does nothing when no option matched the default role name for this business type.
        if(defaultRoleSummary==null) {
            return;
        }
        setIdSelected(defaultRoleSummary.getId(), true);
    }
    
}
