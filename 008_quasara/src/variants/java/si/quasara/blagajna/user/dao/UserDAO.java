/*
 * Looks up User entities through one Hibernate session by username, button code, party,
 * credentials, search criteria, reservability and clock-in state. Most lookups exclude deleted
 * users and then run the result through removeMgUsers, which drops hardcoded users in memory
 * unless a caller asks for them. Instances come only from getInstance, and createCriteria is
 * overridden so every Criteria query here is ordered by username. findUsers turns a wide join into
 * UserSummary objects, relying on rows arriving ordered by user id so that each user's roles can
 * be gathered.
 */
package si.quasara.blagajna.user.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.UserSummary;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.blagajna.user.gui.user.UserSearchData;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.util.HqlUtils;

public class UserDAO extends GenericDAO<User, Long> {

    /**
     * Username that getVendingMachineUser looks up.
     */
    public static final String VENDING_MACHINE_USERNAME = "sankomat";

    /**
     * Private, so callers go through getInstance, which creates a new DAO on every call.
     */
    private UserDAO(Session session) {
        super(User.class, session);
    }

    public static UserDAO getInstance(Session session) {
        return new UserDAO(session);
    }
    
    /**
     * findByUsername, findByButtonCode and findByParty all build on this, so when several users
     * match, the first hit is the alphabetically first username.
     */
    @Override
    protected Criteria createCriteria() {
        return super.createCriteria().addOrder(Order.asc("username"));
    }
    
    @Override
    public List<User> findAll() {
    	return findAll(false, false);
    }

    public List<User> findAll(boolean includeMgUsers, boolean includeDeleted) {
    	return findAll(includeMgUsers, includeDeleted, true);
    }

    /**
     * Unlike the other overloads, also drops users whose displayInUserLists flag is false.
     */
    public List<User> findAllDisplayableInUserLists() {
    	return findAll(false, false, false);
    }

    /**
     * Starts with WHERE 1=1 so every optional fragment can begin with AND; with both flags false
     * the query reads WHERE 1=1 AND u.deleted = false AND p.deleted = false AND
     * u.displayInUserLists = true. JOIN FETCH loads each user's party in the same query.
     */
    private List<User> findAll(boolean includeMgUsers, boolean includeDeleted, boolean includeNotDisplayableInLists) {
        List<User> users =
        	getSession().createQuery("FROM User u JOIN FETCH u.party p WHERE 1=1 " +
        			(includeDeleted ? "" : "AND u.deleted = false AND p.deleted = false ") +
        			(includeNotDisplayableInLists ? "" : "AND u.displayInUserLists = true ") +
        			"ORDER BY u.username")
				.list();
        if (!includeMgUsers) {
            removeMgUsers(users);
        }
        return users;
    }

	/**
	 * Removes hardcoded users from the list in place, testing User elements directly and
	 * UserSummary rows by username; elements of any other type stay. The iterator's remove lets
	 * the list shrink while it is being walked.
	 */
	private void removeMgUsers(List users) {
        Iterator iterator = users.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof User) {
                User user = (User) object;
                if (user.isHardcoded()) {
                    iterator.remove();
                }
            } else if (object instanceof UserSummary) {
                UserSummary userSummary = (UserSummary) object;
                if (User.isHardcoded(userSummary.getUsername())) {
                    iterator.remove();
                }
            }
        }
    }

	public User findByUsername(String username) {
        // Skips deleted users and matches the username case-insensitively; returns null on no
        // match.
        List list = createCriteria().add(Expression.eq("deleted", false)).add(Expression.eq("username", username).ignoreCase()).list();
        return list.isEmpty() ? null : (User) list.get(0);
	}

    /**
     * Ignores hardcoded overrides and expects at most one match, since uniqueResult throws when
     * the query yields more than one row.
     */
    public User findByButtonCode(String buttonCode, boolean showDeletedUsers) {
        Query userQuery = getSession().createQuery("SELECT u FROM User u WHERE u.buttonCode = :buttonCode " +
                (showDeletedUsers ? "" : "AND deleted = false"));
        userQuery.setParameter("buttonCode", buttonCode);
        return (User) userQuery.uniqueResult();
	}

	/**
	 * Button codes of hardcoded users are checked first, and a match returns a one-element list
	 * holding that user, which is null if no non-deleted user has that username. Otherwise returns
	 * all users with the code, including deleted ones.
	 */
	public List<User> findByButtonCode(String buttonCode) {
        for (User.HardcodedUserOverrides hardcodedUserOverrides : User.getHardcodedUsers()) {
            if (buttonCode.equals(hardcodedUserOverrides.getButtonCode())) {
                return Collections.singletonList(findByUsername(hardcodedUserOverrides.getUsername()));
            }
        }
        Criteria criteria = createCriteria().add(Expression.eq("buttonCode", buttonCode));
        return (List<User>) criteria.list();
	}

	/**
	 * @param username
	 * @param password
	 * @param onlyValidUsers
	 * @param checkDateValidity
	 * @return uporabnika, če najde ujemajočega, sicer null
	 */
	public User find(String username, String password, boolean onlyValidUsers, boolean checkDateValidity) {
		User user = findByUsername(username);
		// Date validity is checked only when both onlyValidUsers and checkDateValidity are true,
		// and a missing interval counts as valid; the password is checked in every case. For
		// example, onlyValidUsers true with checkDateValidity false lets an expired user through
		// with the right password.
		User resultUser = user != null && (!onlyValidUsers || !checkDateValidity || user.getValidityInterval() == null || user.getValidityInterval().contains(new Date()))
		    && user.isPasswordValid(password) ? user : null;
		return resultUser;
	}

    public Collection<? extends UserSummary> findUsers(UserSearchData searchData, Integer maxResults) {
        return findUsers(searchData, maxResults, false);
    }

    public Collection<? extends UserSummary> findUsers(UserSearchData searchData, Integer maxResults, Boolean includeMgUsers) {

        // A requested search property selects every column whose path ends with it,
        // case-sensitively: "name" selects u.username and p.name but not p.lastName.
        String[] allSearchFields = {
                    "u.username",
                    "p.name",
                    "p.lastName",
                    "p.description",
                    "gad.fields.addressLine",
                    "wad.webAddress",
                    "pad.number",
                    "ead.emailAddress",
                    "ident.emso"
        };

        List<String> searchFields;
        // An empty property set searches every column; otherwise the chosen columns keep this
        // array's order, and the break adds each one at most once.
        if (searchData.getSearchProperties().isEmpty()) {
        	searchFields = Arrays.asList(allSearchFields);
        } else {
            searchFields = new ArrayList();
            for (String searchField : allSearchFields) {
            	for (String searchProperty : searchData.getSearchProperties()) {
					if (searchField.endsWith(searchProperty)) {
						searchFields.add(searchField);
						break;
					}
				}
            }
        }

        // Left joins multiply rows: a user with two roles and two emails yields four rows, so the
        // role name travels in every row and ORDER BY u.id keeps each user's rows together. The
        // orgUnit and role parameters exist in the text only when those filters are set.
        Query q = getSession().createQuery(
                    "SELECT u.id, u.username, p.name, u.validityInterval, u.displayInUserLists, dou.name, u.isLoginWithIButtonEnabled, r.name, u.deleted " +
                    "FROM User u " +
                    "LEFT JOIN u.party p " +
                    "LEFT JOIN p.geographicAddresses gad " +
                    "LEFT JOIN p.webAddresses wad " +
                    "LEFT JOIN p.phoneNumbers pad " +
                    "LEFT JOIN p.emails ead " +
                    "LEFT JOIN u.party.registeredIdentifiers ident " +
                    "LEFT JOIN u.roles r " +
                    "LEFT JOIN u.defaultOrganizationUnit dou " +
                    "WHERE " + (searchData.isShowDeleted() ? "" : "u.deleted = false AND ") +
                    "    (gad = null OR gad.deleted = false )" +
                    "AND (wad = null OR wad.deleted = false )" +
                    "AND (pad = null OR pad.deleted = false )" +
                    "AND (ead = null OR ead.deleted = false )" +
                    "AND (ident = null OR ident.deleted = false ) " +
                    (searchData.getOrgUnit() == null ? "" : "AND u.defaultOrganizationUnit = :" + "orgUnit ") +
                    (searchData.getRole() == null ? "" : "AND r = :" + "role ") +
                    HqlUtils.createSearchStringCondition("AND", searchData.getSearchString(), searchFields) + " " +
                    "ORDER BY u.id");
        // Binds the parameters that createSearchStringCondition put into the query text, so both
        // must get the same search string.
        HqlUtils.setSearchStringQueryParameters(q, searchData.getSearchString());
        // Must mirror the conditional fragments above, because Hibernate rejects a parameter name
        // that is absent from the query.
        if (searchData.getOrgUnit() != null) {
        	q.setParameter("orgUnit", searchData.getOrgUnit());
        }
        if (searchData.getRole() != null) {
        	q.setParameter("role", searchData.getRole());
        }

        List<UserSummary> list = new ArrayList();
        UserSummary summary = null;
        for (Iterator iter = q.iterate(); iter.hasNext();) {
            Object[] row = (Object[]) iter.next();

            // Unboxing to a primitive makes the comparison below one of values; summary is null
            // only before the first row.
            long userId = (Long) row[0];
            if (summary == null || summary.getId() != userId) {

                // The limit counts users, not rows, and runs before hardcoded users are removed,
                // so fewer than maxResults summaries can come back.
                if (list.size() == maxResults) {
                    // Closes the cursor that iterate() opened, since the loop is left before it is
                    // exhausted.
                    Hibernate.close(iter);
                    break;
                }

                summary = new UserSummary(userId, (String) row[1], (String) row[2], (DateTimeInterval) row[3], (Boolean) row[4], (String) row[5], (Boolean) row[6], (Boolean) row[8]);
                list.add(summary);
            }

            // Each row carries at most one role, and the contains check skips repeats produced by
            // the other joins; a user without roles gets a null name from the left join.
            String role = (String) row[7];
            if (!summary.getRoleNames().contains(role)) {
            	summary.addRole(role);
            }

        }

        if (!includeMgUsers) {
        	removeMgUsers(list);
        }

        return list;
	}

	public User findByParty(Party party) {
        // Returns at most one user for the party, the first by username, or null.
        List list = createCriteria().add(Expression.eq("party", party)).setMaxResults(1).list();
        return list.isEmpty() ? null : (User) list.iterator().next();
	}

    public Collection<Person> findReservable() {
        // The TreeSet orders the persons by their natural ordering and keeps only one of any that
        // compare equal.
        Set<Person> set = new TreeSet();
        List<User> users = getSession().createQuery("FROM User u JOIN FETCH u.party WHERE u.reservable = true AND u.party.class = Person AND u.deleted=false ORDER BY u.username").list();
        removeMgUsers(users);
        for (User user : users) {
            set.add((Person) user.getParty());
        }
        return set;
    }

    /**
     * @return seznam uporabnikov, ki so trenutno CLOCK IN
     */
    public List<User> findClockedIn(Party orgUnit) {
    	// trim removes the literal's trailing space, and the next literal starts with one, so the
    	// joined query still reads correctly.
    	Query query = getSession().createQuery(
    		"SELECT u FROM WorkLogEvent wle ".trim() +
    		" JOIN wle.user u " +
    		"JOIN FETCH u.party " +
    		"WHERE wle.date = (SELECT max(wle2.date) FROM WorkLogEvent wle2 WHERE wle2.user = u)\n" +
    		"AND wle.type != :clockOutType " +
    		"AND wle.workstation.organizationUnit = :orgUnit " +
    		"AND u.deleted = false " +
    		"ORDER BY u.username");
    	query.setParameter("clockOutType", WorkLogEventType.CLOCK_OUT);
    	query.setParameter("orgUnit", orgUnit);
		List<User> users = (List<User>) query.list();
		removeMgUsers(users);
		return users;
    }

	/**
	 * Ignores this DAO's own session and looks the user up through a new DAO on the session passed
	 * in; returns null when no non-deleted user has that name.
	 */
	public User getVendingMachineUser(Session session) {
		return UserDAO.getInstance(session).findByUsername(VENDING_MACHINE_USERNAME);
	}

}
