/*
 * Loads and searches users with Hibernate over the Session given to getInstance. Hardcoded users,
 * as reported by User.isHardcoded, are removed by removeMgUsers: from findAll and findUsers unless
 * the caller asks for them, and always from findReservable and findClockedIn. Criteria queries
 * built here are sorted by username through the overridden createCriteria. findUsers folds a
 * many-row join into one UserSummary per user, merging role names, and stops after maxResults
 * users.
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

	private UserDAO(Session session) {
		super(User.class, session);
	}

	public static UserDAO getInstance(Session session) {
		return new UserDAO(session);
	}

	@Override
	protected Criteria createCriteria() {
		// Every Criteria from this DAO is sorted by username, so findByUsername and findByParty
		// return the first user in that order when several match.
		return super.createCriteria().addOrder(Order.asc("username"));
	}

    @Override
	public List<User> findAll() {
        return findAll(false, false);
    }

    public List<User> findAll(boolean includeMgUsers, boolean includeDeleted) {
        // The inner JOIN FETCH loads each user's party and drops users without one; unless
        // includeDeleted is set, both the user and its party must be undeleted.
        List<User> users = getSession().createQuery(
			"FROM User u JOIN FETCH u.party p " +
                (includeDeleted ? "" : "WHERE u.deleted = false AND p.deleted = false ") +
			"ORDER BY u.username"
        ).list();
		//filter out mg users
        if (!includeMgUsers) {
            removeMgUsers(users);
        }
		
		return users;
	}

    /**
     * Removes through the iterator, so the list must be modifiable; elements that are neither User
     * nor UserSummary stay.
     */
    private void removeMgUsers(List users) {
        for (Iterator iterator = users.iterator(); iterator.hasNext();) {
            Object object =  iterator.next();
            if (object instanceof User) {
                User user = (User) object;
                if (user.isHardcoded()) {
                    iterator.remove();
                }
            }
            else if (object instanceof UserSummary) {
                UserSummary userSummary = (UserSummary) object;
                if (User.isHardcoded(userSummary.getUsername())) {
                     iterator.remove();
                }
            }
        }
    }


	public User findByUsername(String username) {
		// Only undeleted users match, with the username compared case-insensitively; null when
		// none match.
		Criteria criteria = createCriteria().add(
            Expression.eq("deleted", false)
        ).add(
            Expression.eq("username", username).ignoreCase()
        );
		List res = criteria.list();
		return res.isEmpty() ? null : (User) res.get(0);
	}
    public User findByButtonCode(String buttonCode, boolean showDeletedUsers) {
        // Without showDeletedUsers the deleted filter is appended; uniqueResult throws if several
        // users share the code.
        Query userQuery =  getSession().createQuery(
            "SELECT u FROM User u WHERE u.buttonCode = :buttonCode " + (showDeletedUsers ? "" : "AND deleted = false")
        );
        userQuery.setParameter("buttonCode", buttonCode);

        return (User) userQuery.uniqueResult();
    }

	public List<User> findByButtonCode(String buttonCode) {
        //poglejmo če imamo match iz tabele hardcoded uporabnikov
        for (User.HardcodedUserOverrides hardcodedUserOverrides : User.getHardcodedUsers()) {
            // A hardcoded match returns a one-element list from findByUsername without querying
            // button codes; buttonCode must be non-null for equals.
            if (buttonCode.equals(hardcodedUserOverrides.getButtonCode())) {
                return Collections.singletonList(findByUsername(hardcodedUserOverrides.getUsername()));
            }
        }

		// Otherwise every user with the code is returned, deleted ones included, in username
		// order.
		Criteria criteria = createCriteria().
			add(Expression.eq("buttonCode", buttonCode));
		return (List<User>) criteria.list();
	}

	public User find(String username, String password, boolean onlyValidUsers, boolean checkDateValidity) {
		User user = findByUsername(username);
		if (user == null) return null;
		// The validity interval is checked against now only when both flags are set; a null
		// interval sets no date limit.
		if (onlyValidUsers && checkDateValidity && user.getValidityInterval() != null && !user.getValidityInterval().contains(
				new Date())) return null;
		return user.isPasswordValid(password) ? user : null;
	}

    
	public Collection<? extends UserSummary> findUsers(UserSearchData searchData, Integer maxResults) {
		return findUsers(searchData, maxResults, false);
    }

    public Collection<? extends UserSummary> findUsers(UserSearchData searchData, Integer maxResults, Boolean includeMgUsers) {
        //start with all fields and filter out by user configured chosen fields
        final String[] allSearchFields = {
            "u.username",
            "p.name",
            "p.lastName",
            "p.description",
            "gad.fields.addressLine",
            "wad.webAddress",
            "pad.number",
            "ead.emailAddress",
            "ident.emso",
        };
        List<String> searchFields;
        // An empty property list searches all fields; otherwise a field is kept when its path ends
        // with any requested property, so the property name keeps u.username and p.name but not
        // p.lastName.
        if (searchData.getSearchProperties().isEmpty()) {
            searchFields = Arrays.asList(allSearchFields);
        } else {
            searchFields = new ArrayList<String>();
                for (String searchField : allSearchFields) {
                    for (String searchProperty : searchData.getSearchProperties()) {
                        if (searchField.endsWith(searchProperty)) {
                            searchFields.add(searchField);
                            break; //netreba da naprej, če se najde match iz ene propertiy
                        }
                    }
                }
        }
		// The left joins give one row per combination of a user's contacts, identifiers and roles,
		// so a user spans several rows; ORDER BY u.id keeps them adjacent for the grouping loop.
		// Deleted contact rows are filtered out while users with no contact row still match.
		Query q = getSession().createQuery(
				"SELECT u.id, u.username, p.name, u.validityInterval, u.displayInUserLists, dou.name," +
					" u.isLoginWithIButtonEnabled, r.name, u.deleted " +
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
                    (searchData.getOrgUnit() == null ? "" : "AND u.defaultOrganizationUnit = :orgUnit ") +
					(searchData.getRole() == null ? "" : "AND r = :role ") +
					HqlUtils.createSearchStringCondition("AND", searchData.getSearchString(), searchFields) +
				" ORDER BY u.id");
        HqlUtils.setSearchStringQueryParameters(q, searchData.getSearchString());
		// Each named parameter is bound only when its condition was appended above, keeping the
		// HQL and its bindings in step.
		if (searchData.getOrgUnit() != null) {
			q.setParameter("orgUnit", searchData.getOrgUnit());
		}
		if (searchData.getRole() != null) {
			q.setParameter("role", searchData.getRole());
		}
		List<UserSummary> list = new ArrayList<UserSummary>();
		UserSummary summary = null;
        Iterator iter = q.iterate();
        while (iter.hasNext()) {
            Object[] row = (Object[]) iter.next();
            long userId = (Long) row[0];
            //new Object[] { u.id, u.username, p.name, u.validityInterval,
            // u.displayInUserLists, dou.name, u.isLoginWithIButtonEnabled, r.name, u.deleted }
			if (summary == null || summary.getId() != userId) {
				// A new id starts a new summary; once maxResults summaries exist the iterator is
				// closed to free its cursor. With maxResults 2 and rows for ids 1, 1, 2, 3, the
				// loop stops at the row for id 3.
				if (list.size() == maxResults) {
					Hibernate.close(iter);
					break;
				}
				summary = new UserSummary(
					userId,
					(String) row[1],
					(String) row[2],
					(DateTimeInterval) row[3],
					(Boolean) row[4],
					(String) row[5],
					(Boolean) row[6],
                    (Boolean) row[8]
                  );
				list.add(summary);
			}
			// Rows repeated by the contact joins carry the same role, so the contains check adds
			// each role name once per user.
			String role = (String) row[7];
			if (!summary.getRoleNames().contains(role)) summary.addRole(role);
		}

        // Removal happens after the limit, so fewer than maxResults summaries can be returned.
        if (!includeMgUsers) {
            removeMgUsers(list);
        }
		return list;
	}

	public User findByParty(Party party) {
		// With the username order, this yields the first user by username tied to the party, or
		// null.
		Criteria criteria = createCriteria().
			add(Expression.eq("party", party)).
			setMaxResults(1);
		List list = criteria.list();
		return (User) (list.isEmpty() ? null : list.iterator().next());
	}

	public Collection<Person> findReservable() {
        // The TreeSet drops duplicate persons and orders them by Person's natural ordering, not by
        // the query's username order.
        Set<Person> set = new TreeSet<Person>();
		// Only undeleted, reservable users whose party is a Person are loaded, with the party
		// fetched, which is what lets the cast below succeed.
		List<User> users = getSession().createQuery(
			"FROM User u JOIN FETCH u.party WHERE u.reservable = true AND u.party.class = Person AND u.deleted=false ORDER BY u.username"
		).list();
        removeMgUsers(users);
		for (User user : users) {
		    set.add((Person) user.getParty());
		}
		return set;
	}

	public List<User> findClockedIn(Party orgUnit) {
		// A user counts as clocked in when an event at their latest work-log date is not a
		// clock-out and came from a workstation of orgUnit; a later clock-out at any unit excludes
		// them.
		Query query = getSession().createQuery(
			"SELECT u FROM WorkLogEvent wle JOIN wle.user u JOIN FETCH u.party WHERE wle.date = " +
				"(SELECT max(wle2.date) FROM WorkLogEvent wle2 WHERE wle2.user = u)\n" +
				"AND wle.type != :clockOutType AND wle.workstation.organizationUnit = :orgUnit " +
                "AND u.deleted = false " +
				"ORDER BY u.username"
		);
		query.setParameter("clockOutType", WorkLogEventType.CLOCK_OUT);
		query.setParameter("orgUnit", orgUnit);

        List<User> users = query.list();
        removeMgUsers(users);
        return users;
	}

}
