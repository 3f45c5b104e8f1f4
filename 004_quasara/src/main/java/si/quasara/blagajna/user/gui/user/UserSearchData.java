/*
 * Holds the criteria for a user search on top of SearchData: the search text, whether matching is
 * anchored at the start, and which properties to search. It adds optional filters for organization
 * unit, role and whether deleted users are shown. Every constructor that takes a property set
 * replaces an empty set with ALL_PROPERTIES, so selecting nothing means searching every listed
 * property. The fields are package-private, so other classes in this package can read or set them
 * directly as well as through the getters.
 */
package si.quasara.blagajna.user.gui.user;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.gui.SearchData;
import si.quasara.blagajna.user.data.Role;

@SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject", "PublicField", "PublicField"})
public class UserSearchData extends SearchData
{
    // Property names searched when a caller passes an empty property set.
    @SuppressWarnings("MutableCollectionWithoutFinalField")
    public static final Set<String> ALL_PROPERTIES = new HashSet<String>(Arrays.asList(
            "username", "name", "lastName", "emailAddress", "emso", "addressLine", "description", "number", "webAddress"
    ));

    Party orgUnit;

    boolean showDeleted;

    Role role;

    // Passes a new empty set, so the search covers ALL_PROPERTIES, with showDeleted false and
    // orgUnit and role null.
    public UserSearchData(final String searchString, final boolean searchAtStart)
    {
        this(searchString, new HashSet<String>(), searchAtStart);
    }

    // searchProperties must not be null, because isEmpty is called on it before super runs.
    public UserSearchData(final String searchString, final Set<String> searchProperties, final boolean searchAtStart)
    {
        super(searchString, searchAtStart, searchProperties.isEmpty() ? ALL_PROPERTIES : searchProperties);
    }

    // Leaves orgUnit and role null.
    public UserSearchData(final String searchString, final Set<String> searchProperties, final boolean searchAtStart, final boolean showDeleted)
    {
        super(searchString, searchAtStart, searchProperties.isEmpty() ? ALL_PROPERTIES : searchProperties);
        this.showDeleted = showDeleted;
    }

    // Delegates with role null, so no role filter applies.
    public UserSearchData(final String searchString, final Set<String> searchProperties, final boolean searchAtStart, final boolean showDeleted, final Party orgUnit)
    {
        this(searchString, searchProperties, searchAtStart, showDeleted, orgUnit, null);
    }

    public UserSearchData(final String searchString, final Set<String> searchProperties, final boolean searchAtStart, final boolean showDeleted, final Party orgUnit, final Role role)
    {
        super(searchString, searchAtStart, searchProperties.isEmpty() ? ALL_PROPERTIES : searchProperties);
        this.orgUnit = orgUnit;
        this.role = role;
        this.showDeleted = showDeleted;
    }

    public Party getOrgUnit()
    {
        return orgUnit;
    }

    public boolean isShowDeleted()
    {
        return showDeleted;
    }

    public Role getRole()
    {
        return role;
    }
}
