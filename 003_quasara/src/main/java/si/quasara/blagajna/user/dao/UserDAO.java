/*
 * Looks up User entities through one Hibernate session, by username, button code, party, id list,
 * API key, search text or clock-in state. Several list queries pass their results through
 * removeMgUsers, which strips hardcoded users unless the caller asks to keep them;
 * findByButtonCode, findAllByIds and findByTimeAndAttendanceApiKey do not. Criteria-based lookups
 * share the username ordering set in createCriteria. findUsers returns UserSummary objects built
 * by merging joined query rows rather than full entities.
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
import si.quasara.common.data.IdNameSummary;
import si.quasara.common.hibernate.util.HqlUtils;

public class UserDAO extends GenericDAO<User, Long> {

    /**
     * Username looked up by getVendingMachineUser.
     */
    public static final String VENDING_MACHINE_USERNAME = "sankomat";

    private UserDAO(Session session) {
        super(User.class, session);
    }

    public static UserDAO getInstance(Session session) {
        return new UserDAO(session);
    }

    @Override
    protected Criteria createCriteria() {
        // Every criteria-based lookup here returns users sorted by username, so the "first match"
        // taken by the single-result finders is the first by username.
        return super.createCriteria().addOrder(Order.asc("username"));
    }

    @Override
    public List<User> findAll() {
        // Default listing leaves out hardcoded users and deleted users.
        return findAll(false, false);
    }

    public List<User> findAll(boolean includeMgUsers, boolean includeDeleted) {
        return findAll(includeMgUsers, includeDeleted, true);
    }

    public List<User> findAllDisplayableInUserLists() {
        // Same as the default listing, and also drops users whose displayInUserLists flag is
        // false.
        return findAll(false, false, false);
    }

    private List<User> findAll(boolean includeMgUsers, boolean includeDeleted, boolean includeNotDisplayableInLists) {
        // Unless deleted rows are wanted, both the user and its party must be undeleted; JOIN
        // FETCH loads each party in the same query.
        List<User> users = (List<User>) getSession().createQuery("FROM User u " +
                "JOIN FETCH u.party p " +
                "WHERE 1=1 " +
                (includeDeleted ? "" : "AND u.deleted = false AND p.deleted = false ") +
                (includeNotDisplayableInLists ? "" : "AND u.displayInUserLists = true ") +
                "ORDER BY u.username").list();
        if (!includeMgUsers) {
            removeMgUsers(users);
        }
        return users;
    }

    // This method modifies list of users!
    private void removeMgUsers(List users) {
        // Removes through the iterator so the list can shrink while it is walked. The list must be
        // mutable. Users are tested by flag, summaries by username, and any other element is kept.
        for (Iterator iterator = users.iterator(); iterator.hasNext(); ) {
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
        // The username match ignores case and skips deleted users; with several matches the first
        // by username is returned, and null when none.
        List list = createCriteria()
                .add(Expression.eq("deleted", false))
                .add(Expression.eq("username", username).ignoreCase())
                .list();
        return list.isEmpty() ? null : (User) list.get(0);
    }

    public User findByButtonCode(String buttonCode, boolean showDeletedUsers) {
        // uniqueResult gives null when nothing matches but fails if more than one user shares the
        // code.
        Query userQuery = getSession().createQuery("SELECT u FROM User u " +
                "WHERE u.buttonCode = :buttonCode " +
                (showDeletedUsers ? "" : "AND deleted = false"));
        userQuery.setParameter("buttonCode", buttonCode);
        return (User) userQuery.uniqueResult();
    }

    public List<User> findByButtonCode(String buttonCode) {
        // A hardcoded user's button code wins over the database. The single element is whatever
        // findByUsername returns, possibly null. buttonCode must not be null.
        for (User.HardcodedUserOverrides hardcodedUserOverrides : User.getHardcodedUsers()) {
            if (buttonCode.equals(hardcodedUserOverrides.getButtonCode())) {
                return Collections.singletonList(findByUsername(hardcodedUserOverrides.getUsername()));
            }
        }
        // This path does not filter deleted users.
        Criteria criteria = createCriteria().add(Expression.eq("buttonCode", buttonCode));
        return criteria.list();
    }

    public User find(String username, String password, boolean onlyValidUsers, boolean checkDateValidity) {
        User user = findByUsername(username);
        // The validity interval is checked only when both onlyValidUsers and checkDateValidity are
        // true and an interval is set; otherwise only the password decides.
        if (user == null || (onlyValidUsers && checkDateValidity && user.getValidityInterval() != null
                && !user.getValidityInterval().contains(new Date()))) {
            return null;
        }
        return user.isPasswordValid(password) ? user : null;
    }

    public Collection<? extends UserSummary> findUsers(UserSearchData searchData, Integer maxResults) {
        // Default search leaves hardcoded users out.
        return findUsers(searchData, maxResults, false);
    }

    public Collection<? extends UserSummary> findUsers(UserSearchData searchData, Integer maxResults,
                                                       Boolean includeMgUsers) {
        String[] allSearchFields = new String[]{
                "u.username",
                "p.name",
                "p.lastName",
                "p.description",
                "gad.fields.addressLine",
                "wad.webAddress",
                "pad.number",
                "ead.emailAddress",
                "p.registrationNumber",
        };
        List<String> searchFields;
        // Each search property selects the fields whose path ends with it, case-sensitively.
        // "name" selects u.username and p.name but not p.lastName. The break adds a field once
        // even if several properties match it.
        if (searchData.getSearchProperties().isEmpty()) {
            searchFields = Arrays.asList(allSearchFields);
        } else {
            searchFields = new ArrayList<String>();
            for (String searchField : allSearchFields) {
                for (String searchProperty : searchData.getSearchProperties()) {
                    if (searchField.endsWith(searchProperty)) {
                        searchFields.add(searchField);
                        break;
                    }
                }
            }
        }

        // The left joins give one row per combination of address, web address, phone, email and
        // role. The "= null" checks drop deleted joined rows but keep users that have none.
        // Ordering by id keeps each user's rows consecutive.
        Query q = getSession().createQuery(
                "SELECT u.id, u.username, p.name, u.validityInterval, u.displayInUserLists, dou.name, " +
                        "u.isLoginWithIButtonEnabled, r.name, u.deleted " +
                        "FROM User u " +
                        "LEFT JOIN u.party p " +
                        "LEFT JOIN p.geographicAddresses gad " +
                        "LEFT JOIN p.webAddresses wad " +
                        "LEFT JOIN p.phoneNumbers pad " +
                        "LEFT JOIN p.emails ead " +
                        "LEFT JOIN u.roles r " +
                        "LEFT JOIN u.defaultOrganizationUnit dou " +
                        "WHERE " +
                        (searchData.isShowDeleted() ? "" : "u.deleted = false AND ") +
                        "    (gad = null OR gad.deleted = false )" +
                        "AND (wad = null OR wad.deleted = false )" +
                        "AND (pad = null OR pad.deleted = false )" +
                        "AND (ead = null OR ead.deleted = false )" +
                        (searchData.getOrgUnit() == null ? "" : "AND u.defaultOrganizationUnit = :orgUnit ") +
                        (searchData.getRole() == null ? "" : "AND r = :role ") +
                        HqlUtils.createSearchStringCondition("AND", searchData.getSearchString(), searchFields) +
                        " ORDER BY u.id"
        );
        HqlUtils.setSearchStringQueryParameters(q, searchData.getSearchString());
        if (searchData.getOrgUnit() != null) {
            q.setParameter("orgUnit", searchData.getOrgUnit());
        }
        if (searchData.getRole() != null) {
            q.setParameter("role", searchData.getRole());
        }
        List<UserSummary> list = new ArrayList<UserSummary>();
        UserSummary summary = null;

        // Rows are ordered by user id; one row per role, so consecutive rows are merged into one summary.
        Iterator iter = q.iterate();
        while (iter.hasNext()) {
            Object[] row = (Object[]) iter.next();
            long userId = (Long) row[0];

            // A new summary starts only when the id changes.
            if (summary == null || summary.getId() != userId) {
                // The limit is tested before a new user is started, so the last accepted user
                // still collects all its roles. With maxResults 2, reaching a third id closes the
                // open iterator and stops.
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
                        (Boolean) row[8]);
                list.add(summary);
            }

            String role = (String) row[7];
            // Joined address rows repeat the same role, so each role name is added only once.
            if (!summary.getRoleNames().contains(role)) {
                summary.addRole(role);
            }
        }

        // Hardcoded users are removed after the limit, so the result can hold fewer than
        // maxResults entries.
        if (!includeMgUsers) {
            removeMgUsers(list);
        }
        return list;
    }

    public User findByParty(Party party) {
        // Finds the first user for the party by username, without filtering deleted users; null
        // when there is none.
        List list = createCriteria().add(Expression.eq("party", party)).setMaxResults(1).list();
        return list.isEmpty() ? null : (User) list.iterator().next();
    }

    public Collection<Person> findReservable() {
        // The TreeSet orders by Person's own ordering, not the query's username order, and keeps
        // one of any persons it finds equal.
        Set<Person> set = new TreeSet<Person>();
        List<User> users = (List<User>) getSession().createQuery("FROM User u JOIN FETCH u.party " +
                "WHERE u.reservable = true AND u.party.class = Person AND u.deleted=false ORDER BY u.username").list();
        removeMgUsers(users);
        for (User user : users) {
            set.add((Person) user.getParty());
        }
        return set;
    }

    @Deprecated
    public List<User> findClockedIn(Party orgUnit) {
        // A user is included when their latest work log event is not a clock-out and was recorded
        // at a workstation of orgUnit. An event at another unit's workstation counts only if it is
        // the latest.
        Query query = getSession().createQuery(
                "SELECT u FROM WorkLogEvent wle " +
                        "JOIN wle.user u " +
                        "JOIN FETCH u.party " +
                        "WHERE wle.date = (SELECT max(wle2.date) FROM WorkLogEvent wle2 WHERE wle2.user = u)\n" +
                        "AND wle.type != :clockOutType AND wle.workstation.organizationUnit = :orgUnit " +
                        "AND u.deleted = false " +
                        "ORDER BY u.username");
        query.setParameter("clockOutType", WorkLogEventType.CLOCK_OUT);
        query.setParameter("orgUnit", orgUnit);
        List<User> users = query.list();
        removeMgUsers(users);
        return users;
    }

    public User getVendingMachineUser(Session session) {
        // Uses the session passed in, not the one this DAO was built with.
        return getInstance(session).findByUsername(VENDING_MACHINE_USERNAME);
    }

    // This method does not remove mg users.
    public List<User> findAllByIds(List<Long> ids) {
        // An empty id list returns at once without querying; deleted users are skipped and the
        // result order is not fixed by the query.
        return ids.isEmpty() ? Collections.<User>emptyList() :
                getSession().createQuery("FROM User u WHERE u.id IN (:ids) AND u.deleted = false")
                        .setParameterList("ids", ids)
                        .list();
    }

    public List<User> findAllClockedInUsers(Party orgUnit) {
        List<Long> allClockedInUsersIds = new ArrayList<Long>();
        for (IdNameSummary idNameSummary :
                WorkLogEntryDAO.getInstance(getSession()).findAllClockedInUsersInOrgUnit(orgUnit)) {
            allClockedInUsersIds.add(idNameSummary.getId());
        }
        return findAllByIds(allClockedInUsersIds);
    }

    public User findByTimeAndAttendanceApiKey(String apiKey) {
        // The API key is stored in the generic zzString1 column; deleted users are not filtered,
        // and the first match by username is returned.
        List list = createCriteria()
                .add(Expression.eq("zzString1", apiKey))
                .setMaxResults(1)
                .list();
        return list.isEmpty() ? null : (User) list.iterator().next();
    }
}
