/*
 * Merges one user into another inside a single Hibernate session and transaction. joinUsers uses
 * bulk HQL updates to re-point each listed user reference from the joint user to the remaining
 * user, then adjusts user-rule memberships. After that it re-points party references from the
 * joint user's party to the remaining user's party. It then tags the joint party's person first
 * name or organization name with the remaining party's name, flushes, deletes the joint user and
 * commits. The session is closed in finally whether or not these steps succeed.
 */
package si.quasara.blagajna.user.gui.user;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.document.data.BankStatementLine;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.product.data.Measurement;
import si.quasara.blagajna.rule.data.UserRule;
import si.quasara.blagajna.sale.data.XReportPrintedEvent;
import si.quasara.blagajna.till.data.event.InternalBalanceEvent;
import si.quasara.blagajna.till.data.event.TillEvent;
import si.quasara.blagajna.till.data.event.UserAssignmentEvent;
import si.quasara.blagajna.user.data.AuthorizationEvent;
import si.quasara.blagajna.user.data.QuickLoginButton;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEntry;
import si.quasara.common.hibernate.HibernateUtils;

public class UserJoiner {

    public void joinUsers(User remainingUser, User jointUser){

        Session s = HibernateUtils.createSession();

        try {
            // Both users are reloaded into the new session before they are bound as query
            // parameters or changed.
            remainingUser = HibernateUtils.loadInSession(s, remainingUser);
            jointUser = HibernateUtils.loadInSession(s, jointUser);

            Transaction tx = s.beginTransaction();

            // Each call rewrites the field named user on that entity unless a field name is given,
            // so SalesOrder and UserAssignmentEvent are updated through transferTargetUser and
            // assignmentUser instead.
            updateUserData(s, AuthorizationEvent.class.getSimpleName(), remainingUser, jointUser);
            updateUserData(s, InventoryTransfer.class.getSimpleName(), remainingUser, jointUser);
            updateUserData(s, Measurement.class.getSimpleName(), remainingUser, jointUser);
            updateUserData(s, OrderEvent.class.getSimpleName(), remainingUser, jointUser);
            updateUserData(s, OrderLine.class.getSimpleName(), remainingUser, jointUser);
            updateUserData(s, Payment.class.getSimpleName(), remainingUser, jointUser);
            updateUserData(s, QuickLoginButton.class.getSimpleName(), remainingUser, jointUser);
            updateUserData(s, SalesOrder.class.getSimpleName(), remainingUser, jointUser, "transferTargetUser");
            updateUserData(s, TillEvent.class.getSimpleName(), remainingUser, jointUser);
            updateUserData(s, UserAssignmentEvent.class.getSimpleName(), remainingUser, jointUser, "assignmentUser");
            updateUserData(s, WorkLogEntry.class.getSimpleName(), remainingUser, jointUser);
            updateUserData(s, XReportPrintedEvent.class.getSimpleName(), remainingUser, jointUser);

            updateUserRuleUsersData(remainingUser, jointUser, s);

            Party remainingParty = remainingUser.getParty();
            Party jointParty = jointUser.getParty();

            updatePartyData(s, BankStatementLine.class.getSimpleName(), remainingParty, jointParty, "transactionEventParty");
            updatePartyData(s, Inventory.class.getSimpleName(), remainingParty, jointParty, "consignmentParty");
            updatePartyData(s, PartyRelationship.class.getSimpleName(), remainingParty, jointParty, "clientParty");
            updatePartyData(s, Card.class.getSimpleName(), remainingParty, jointParty);
            updatePartyData(s, InternalBalanceEvent.class.getSimpleName(), remainingParty, jointParty);

            // The joint party is looked up by id both as a Person and as an Organization. The
            // person is renamed if found, otherwise the organization; if both lookups return null,
            // no name changes.
            Person person = (Person) s.get(Person.class, jointParty.getId());
            Organization organization = (Organization) s.get(Organization.class, jointParty.getId());

            if(person != null) {
                person.setFirstName(person.getFirstName() + " *** ZDRUŽENO: '" + remainingParty.getName() + "' ***");
                saveParty(s, person);
            }else if(organization != null) {
                organization.setName(organization.getName() + " *** ZDRUŽENO: '" + remainingParty.getName() + "' ***");
                saveParty(s, organization);
            }

            // The flush writes the pending rule and party changes before the joint user is
            // deleted.
            s.flush();

            jointUser.delete(s);
            tx.commit();
        }finally {
            s.close();
        }
    }

    /**
     * There are three cases, depending on which users appear in any rule. If both do, the joint
     * user is removed from every rule. If only the joint user does, it is swapped for the
     * remaining user in each of its rules. If the joint user appears in no rule, nothing changes.
     */
    private void updateUserRuleUsersData(User remainingUser, User jointUser, Session s) {
        List<UserRule> remainingUserRules = getUserRules(remainingUser, s);
        List<UserRule> jointUserRules = getUserRules(jointUser, s);
        List<UserRule> userRules = s.createQuery("SELECT ur FROM UserRule ur").list();

        if (remainingUserRules != null && jointUserRules != null) {
            //remove joint user from all user rules
            for (UserRule userRule : userRules) {
                userRule.getUsers().remove(jointUser);
                userRule.save(s);
            }
        }else if(remainingUserRules == null && jointUserRules != null){
            //replace joint user with remaining user
            for (UserRule userRule : jointUserRules) {
                userRule.getUsers().remove(jointUser);
                userRule.getUsers().add(remainingUser);
                userRule.save(s);
            }
        }
    }

    /**
     * Returns a copy of the rules whose users include the given user, or null rather than an empty
     * list when there are none; the caller tests for null.
     */
    private List<UserRule> getUserRules(User user, Session s) {
        Query q = s.createQuery("SELECT ur FROM UserRule ur WHERE :user IN ELEMENTS(ur.users)");
        q.setEntity("user", user);
        List<UserRule> userRules = new ArrayList<>();
        List<UserRule> list = q.list();
        userRules.addAll(list);

        return list.isEmpty() ? null : userRules;
    }

    /**
     * Saves and flushes the renamed party so its new name is written, then calls delete on the
     * same object in this session.
     */
    private <T extends Party> void saveParty(Session s, T pt) {
        pt.save(s);
        s.flush();
        pt.delete(s);
    }

    private void updateUserData(Session s, String tableClassName, User newUser, User oldUser) {
        updateUserData(s, tableClassName, newUser, oldUser, "user");
    }

    private void updateUserData(Session s, String tableClassName, User newUser, User oldUser, String userFieldName){
        // Builds the statement from the entity and field names. For example, SalesOrder with
        // transferTargetUser gives UPDATE SalesOrder SET transferTargetUser = :remainingUser WHERE
        // transferTargetUser = :jointUser. newUser is bound to remainingUser and oldUser to
        // jointUser, so argument order matters.
        Query authEvents = s.createQuery("UPDATE " + tableClassName + " SET " + userFieldName + " = :remainingUser WHERE " + userFieldName + " = :jointUser");
        authEvents.setEntity("jointUser", oldUser);
        authEvents.setEntity("remainingUser", newUser);
        authEvents.executeUpdate();
    }

    private void updatePartyData(Session s, String tableClassName, Party newParty, Party oldParty) {
        updatePartyData(s, tableClassName, newParty, oldParty, "party");
    }

    private void updatePartyData(Session s, String tableClassName, Party newParty, Party oldParty, String partyFieldname){
        // Same pattern as updateUserData, applied to party fields, with partyFieldname defaulting
        // to party; newParty replaces oldParty wherever that field points to it.
        Query authEvents = s.createQuery("UPDATE " + tableClassName + " SET " + partyFieldname + " = :remainingParty WHERE " + partyFieldname + " = :jointParty");
        authEvents.setEntity("jointParty", oldParty);
        authEvents.setEntity("remainingParty", newParty);
        authEvents.executeUpdate();
    }
}
