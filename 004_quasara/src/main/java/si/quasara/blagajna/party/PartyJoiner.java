/*
 * Merges one party into another within a single Hibernate session. doJoin first runs checks that
 * throw UserException for forbidden merges. It then repoints party summaries, order fields, cases
 * and communications from the removed party to the kept one, and moves or copies its description,
 * roles, relationships, addresses, phone numbers, bank accounts and attachments. Finally the
 * removed party is saved, the session flushed and the party deleted. The bulk HQL updates act on
 * the database directly, so entities already loaded in the session keep their old values in
 * memory.
 */
package si.quasara.blagajna.party;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.blagajna.party.data.common.PartyRole;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.UserException;

public class PartyJoiner {

    /**
     * Party that survives the merge and receives the data and references of partyToDelete.
     */
    public Party party;
    /**
     * Party whose references and data are moved away; it is deleted at the end of doJoin.
     */
    public Party partyToDelete;
    /**
     * Session shared by every query, save and delete in the merge; no transaction is begun or
     * committed in this class.
     */
    public Session session;

    public PartyJoiner(Party party, Party partyToDelete, Session session) {
        this.party = party;
        this.partyToDelete = partyToDelete;
        this.session = session;
    }

    /**
     * Checks run before any change, so a refused merge leaves the data untouched; the remaining
     * steps all work on the same two parties in this one session.
     */
    public void doJoin() {

        performChecks();
        PartyDAO.getInstance(session).replacePartyInPartySummaries(partyToDelete, party);
        replacePartyOnEntities();
        joinDescription();
        joinPartyRoles();
        joinPartyRelationships();
        joinGeographicAddresses();
        joinElectronicAddresses();
        joinPhoneNumbers();
        joinBankAccounts();
        joinAttachments();
        joinCases();
        joinCommunications();

        // Saving and flushing writes the changes made to partyToDelete's collections (removed
        // roles and relationships, cleared attachments) to the database before the entity itself
        // is deleted.
        partyToDelete.save(session);
        session.flush();
        partyToDelete.delete(session);
    }

    /**
     * Each of the three party columns of Communication is updated by its own statement, so a
     * communication where the removed party was both initiator and recipient gets both columns
     * repointed.
     */
    private void joinCommunications() {
        session.createQuery("UPDATE Communication SET initiator = :newParty "
                        + "WHERE initiator = :oldParty ")
                .setParameter("oldParty", partyToDelete)
                .setParameter("newParty", party)
                .executeUpdate();
        session.createQuery("UPDATE Communication SET recipient = :newParty "
                        + "WHERE recipient = :oldParty ")
                .setParameter("oldParty", partyToDelete)
                .setParameter("newParty", party)
                .executeUpdate();
        session.createQuery("UPDATE Communication SET customer = :newParty "
                        + "WHERE customer = :oldParty ")
                .setParameter("oldParty", partyToDelete)
                .setParameter("newParty", party)
                .executeUpdate();
    }

    /**
     * Same pattern as for communications: initiator, customer and contact person of a Case are
     * repointed independently.
     */
    private void joinCases() {
        session.createQuery("UPDATE Case SET initiator = :newParty "
                        + "WHERE initiator = :oldParty ")
                .setParameter("oldParty", partyToDelete)
                .setParameter("newParty", party)
                .executeUpdate();
        session.createQuery("UPDATE Case SET customer = :newParty "
                        + "WHERE customer = :oldParty ")
                .setParameter("oldParty", partyToDelete)
                .setParameter("newParty", party)
                .executeUpdate();
        session.createQuery("UPDATE Case SET contactPerson = :newParty "
                        + "WHERE contactPerson = :oldParty ")
                .setParameter("oldParty", partyToDelete)
                .setParameter("newParty", party)
                .executeUpdate();
    }

    /**
     * Loops over a copy because hardRemoveRole changes the role collection being iterated. A role
     * whose type the kept party already has is deleted rather than moved, so no second role of an
     * existing type is added; example: both parties are customers, so the removed party's customer
     * role is deleted, while its supplier role moves over if the kept party is not a supplier.
     */
    private void joinPartyRoles() {
        for (PartyRole partyRole : new ArrayList<PartyRole>(partyToDelete.getRoles())) {
            partyToDelete.hardRemoveRole(partyRole);
            if (party.hasRole(partyRole.getType())) {
                partyRole.delete(session);
            } else {
                partyRole.setParty(party);
                party.addRole(partyRole);
            }
        }
    }

    /**
     * Attachments are moved by reference: added to the kept party, then cleared from the removed
     * party so the two collections do not share them.
     */
    private void joinAttachments() {
        party.getAttachments().addAll(partyToDelete.getAttachments());
        partyToDelete.getAttachments().clear();
    }

    /**
     * The kept party's description wins unless it is null or only whitespace; in that case the
     * removed party's description, which may itself be null, is taken.
     */
    private void joinDescription() {
        if (party.getDescription() == null || party.getDescription().trim().isEmpty()) {
            party.setDescription(partyToDelete.getDescription());
        }
    }

    /**
     * For each address type the removed party's address is copied only where the kept party has
     * none of that type, so existing addresses are never overwritten.
     */
    private void joinGeographicAddresses() {
        for (GeographicAddressType type : GeographicAddressType.values()) {
            joinGeographicAddressesIfFirstIsNull(party, partyToDelete, type);
        }
    }

    /**
     * Iterates over a copy of the removed party's bank accounts and adds a new BankAccountNumber
     * with the same bank and identifier for each, instead of reusing the removed party's objects.
     */
    private void joinBankAccounts() {
        Set<BankAccountNumber> bankAccounts = new HashSet<BankAccountNumber>((Set<BankAccountNumber>) partyToDelete.getRegisteredIdentifiers(RegisteredIdentifierType.BANK_ACCOUNT));
        for (BankAccountNumber bankAccount : bankAccounts) {
            BankAccountNumber bankAccount1 = new BankAccountNumber(bankAccount.getBank(), bankAccount.getIdentifier());
            party.getRegisteredIdentifiers().add(bankAccount1);
        }
    }

    /**
     * Same copy-by-value pattern as bank accounts: each phone number is recreated with its
     * original type and number on the kept party.
     */
    private void joinPhoneNumbers() {
        Set<PhoneNumber> phoneNumbers = new HashSet<PhoneNumber>(partyToDelete.getPhoneNumbers());
        for (PhoneNumber phoneNumber : phoneNumbers) {
            PhoneNumber phoneNumber1 = new PhoneNumber(phoneNumber.getType(), phoneNumber.getNumber());
            party.getPhoneNumbers().add(phoneNumber1);
        }
    }

    /**
     * Same copy-by-value pattern: each electronic address is recreated with its type and value on
     * the kept party.
     */
    private void joinElectronicAddresses() {
        Set<ElectronicAddress> electronicAddressSet = new HashSet<ElectronicAddress>(partyToDelete.getElectronicAddresses());
        for (ElectronicAddress electronicAddress : electronicAddressSet) {
            ElectronicAddress electronicAddres1 = new ElectronicAddress(electronicAddress.getType(), electronicAddress.getValue());
            party.getElectronicAddresses().add(electronicAddres1);
        }
    }

    /**
     * Relationships between the two parties themselves are deleted, because repointing them would
     * relate the kept party to itself. All others get the removed party's end replaced by the kept
     * party and are saved. Example: removed party is client of the kept party, so the relationship
     * is deleted; removed party is client of a third party, so the client becomes the kept party.
     * Loops run over copies because matched entries are removed from the live sets.
     */
    private void joinPartyRelationships() {
        for (PartyRelationship partyRelationship : new HashSet<PartyRelationship>(partyToDelete.getClientRelationships())) {
            if (party.equals(partyRelationship.getSupplierParty())) {
                partyToDelete.getClientRelationships().remove(partyRelationship);
                partyRelationship.delete(session);
            } else {
                partyRelationship.setClientParty(party);
                partyRelationship.save(session);
            }
        }
        for (PartyRelationship partyRelationship : new HashSet<PartyRelationship>(partyToDelete.getSupplierRelationships())) {
            if (party.equals(partyRelationship.getClientParty())) {
                partyToDelete.getSupplierRelationships().remove(partyRelationship);
                partyRelationship.delete(session);
            } else {
                partyRelationship.setSupplierParty(party);
                partyRelationship.save(session);
            }
        }
    }

    /**
     * Throws a localized UserException for the first rule broken. A person cannot merge with an
     * organization in either direction, though other type pairs pass. The removed party cannot be
     * linked to a user or be the default party. It also cannot be a sub-unit of the default party,
     * where only direct sub-units are looked up.
     */
    private void performChecks() {
        if (party instanceof Person && partyToDelete instanceof Organization
                || party instanceof Organization && partyToDelete instanceof Person) {
            throw new UserException(I18n.i18n("PartyUtils.PartyTypeMismatch",
                    "Cannot join a person with an organization and vice versa"));
        }
        if (PartyDAO.getInstance(session).checkUserExistenceByParty(partyToDelete)) {
            throw new UserException(I18n.i18n("PartyUtils.JoinedPartyInUseAsUser",
                    "Joined party is assigned to a user and cannot be deleted"));
        }
        if (Party.defaultParty().equals(partyToDelete)) {
            throw new UserException(I18n.i18n("PartyUtils.JoinedPartyIsDefaultParty",
                    "Joined party is the default party and cannot be deleted"));
        }
        if (PartyUtils.findSubUnits(Party.defaultParty()).contains(partyToDelete)) {
            throw new UserException(I18n.i18n("PartyUtils.JoinedPartyIsOrganizationUnit",
                    "Joined party is an organization unit and cannot be deleted"));
        }
    }

    /**
     * partySummaryField is concatenated into the HQL text, so it must be a mapped summary property
     * of Order. Orders are matched by a subquery joining that field and comparing its party's id
     * with oldParty's id. The one summary built from newParty is bound for all matched rows.
     */
    public static void replacePartySummaryOnOrder(Session session, String partySummaryField, Party newParty, Party oldParty) {

        PartySummary newSummary = PartySummary.create(newParty);
        session.createQuery(
                "UPDATE Order SET " + partySummaryField + " = :newSummary " +
                "WHERE id IN (SELECT o.id FROM Order o LEFT JOIN o." + partySummaryField + " ps WHERE ps.party.id = :oldPartyId)")
                .setParameter("newSummary", newSummary)
                .setParameter("oldPartyId", oldParty.getId())
                .executeUpdate();
    }

    /**
     * Direct-reference variant: partyField is placed in the query text and compared with oldParty;
     * orders not referencing oldParty in that field are untouched.
     */
    public static void replacePartyOnOrder(Session session, String partyField, Party newParty, Party oldParty) {

        session.createQuery(
                "UPDATE Order SET " + partyField + " = :newParty " +
                "WHERE " + partyField + " = :oldParty")
                .setParameter("newParty", newParty)
                .setParameter("oldParty", oldParty)
                .executeUpdate();
    }

    /**
     * Covers six order roles; each summary field is paired with a matching ...Party field, so both
     * the summary and the direct party reference are moved to the kept party.
     */
    public void replacePartyOnEntities() {

        for (String summaryField : new String[] {"purchaser",
                "vendor", "salesAgent", "paymentReceiver", "orderInitiator", "deliveryReceiver" }) {
            replacePartySummaryOnOrder(session, summaryField, party, partyToDelete);
        }
        for (String partyField : new String[] {"purchaserParty",
                "vendorParty", "salesAgentParty", "paymentReceiverParty", "orderInitiatorParty", "deliveryReceiverParty" }) {
            replacePartyOnOrder(session, partyField, party, partyToDelete);
        }
    }

    /**
     * Copies field by field into a new GeographicAddress of the same type, so the kept party does
     * not share the address object with the removed one.
     */
    private static void joinGeographicAddressesIfFirstIsNull(Party party, Party joinedParty, GeographicAddressType type) {
        if (party.getGeographicAddress(type) == null && joinedParty.getGeographicAddress(type) != null) {
            GeographicAddress joinedAddress = joinedParty.getGeographicAddress(type);
            GeographicAddress address = new GeographicAddress(type, joinedAddress.getAddressLine(),
                    joinedAddress.getPost(), joinedAddress.getCountry(), joinedAddress.getState(), joinedAddress.getDescription());
            party.getGeographicAddresses().add(address);

        }
    }
}
