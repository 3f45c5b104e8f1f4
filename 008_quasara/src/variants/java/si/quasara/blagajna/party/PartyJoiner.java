/*
 * Merges one party into another: references to partyToDelete are moved to party, its details are
 * moved or copied across, and it is then flagged as deleted rather than removed. doJoin runs the
 * whole sequence on the shared Hibernate session, and the checks throw UserException before
 * anything is changed. Order, Case and Communication references are rewritten with HQL bulk
 * updates, roles and relationships are moved object by object, and contact data is copied as new
 * objects. The final flush writes pending changes; no commit is made here.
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
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.UserException;

public class PartyJoiner {
	/**
	 * party survives and receives the data, partyToDelete is emptied and soft-deleted, and session
	 * runs every query and save.
	 */
	public Party party;
	public Party partyToDelete;
	public Session session;

	public PartyJoiner(Party party, Party partyToDelete, Session session) {
		this.party = party;
		this.partyToDelete = partyToDelete;
		this.session = session;
	}

	public void doJoin() {

		// Checks must come first because the following bulk updates run against the database
		// immediately.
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

		// The merged party is only flagged as deleted, so rows that still reference it keep a
		// valid target.
		partyToDelete.setDeleted(true);
		partyToDelete.save(session);
		session.flush();
	}

	/**
	 * Each update rewrites one reference, so a communication with the old party as both initiator
	 * and recipient ends with the new party in both.
	 */
	private void joinCommunications() {
		session.createQuery("UPDATE Communication SET initiator = :newParty WHERE initiator = :oldParty ")
				.setParameter("oldParty", partyToDelete).setParameter("newParty", party).executeUpdate();
		session.createQuery("UPDATE Communication SET recipient = :newParty WHERE recipient = :oldParty ")
				.setParameter("oldParty", partyToDelete).setParameter("newParty", party).executeUpdate();
		session.createQuery("UPDATE Communication SET customer = :newParty WHERE customer = :oldParty ")
				.setParameter("oldParty", partyToDelete).setParameter("newParty", party).executeUpdate();
	}

	/**
	 * Bulk updates bypass Case objects already loaded in the session, and those objects keep the
	 * old party until refreshed.
	 */
	private void joinCases() {
		session.createQuery("UPDATE Case SET initiator = :newParty WHERE initiator = :oldParty ")
				.setParameter("oldParty", partyToDelete).setParameter("newParty", party).executeUpdate();
		session.createQuery("UPDATE Case SET customer = :newParty WHERE customer = :oldParty ")
				.setParameter("oldParty", partyToDelete).setParameter("newParty", party).executeUpdate();
		session.createQuery("UPDATE Case SET contactPerson = :newParty WHERE contactPerson = :oldParty ")
				.setParameter("oldParty", partyToDelete).setParameter("newParty", party).executeUpdate();
	}

	private void joinPartyRoles() {
		// Loops over a copy because hardRemoveRole changes the collection. A role whose type the
		// survivor already has is marked deleted instead of moved, so no duplicate role type is
		// added.
		for (PartyRole partyRole : new ArrayList<>(partyToDelete.getRoles())) {
			partyToDelete.hardRemoveRole(partyRole);
			if (party.hasRole(partyRole.getType())) {
				partyRole.setDeleted(true);
			} else {
				partyRole.setParty(party);
				party.addRole(partyRole);
			}
		}
	}

	private void joinAttachments() {
		// Attachments are moved, not copied: clearing the old list leaves each attachment only on
		// the surviving party.
		party.getAttachments().addAll(partyToDelete.getAttachments());
		partyToDelete.getAttachments().clear();
	}

	private void joinDescription() {
		// The old description is used only when the survivor's is null or whitespace only;
		// otherwise it is dropped.
		if (party.getDescription() == null || party.getDescription().trim().isEmpty()) {
			party.setDescription(partyToDelete.getDescription());
		}
	}

	private void joinGeographicAddresses() {
		for (GeographicAddressType addressType : GeographicAddressType.values()) {
			joinGeographicAddressesIfFirstIsNull(party, partyToDelete, addressType);
		}
	}

	private void joinBankAccounts() {
		// New objects are built from bank and identifier, and they go into the registered
		// identifiers. The old party's accounts stay attached to it.
		Set<BankAccountNumber> bankAccounts = new HashSet<>(partyToDelete.getBankAccounts());
		for (BankAccountNumber bankAccount : bankAccounts) {
			BankAccountNumber bankAccount1 = new BankAccountNumber(bankAccount.getBank(), bankAccount.getIdentifier());
			party.getRegisteredIdentifiers().add(bankAccount1);
		}
	}

	private void joinPhoneNumbers() {
		// Same copy pattern as bank accounts, using type and number.
		Set<PhoneNumber> phoneNumbers = new HashSet<>(partyToDelete.getPhoneNumbers());
		for (PhoneNumber phoneNumber : phoneNumbers) {
			PhoneNumber phoneNumber1 = new PhoneNumber(phoneNumber.getType(), phoneNumber.getNumber());
			party.getPhoneNumbers().add(phoneNumber1);
		}
	}

	private void joinElectronicAddresses() {
		Set<ElectronicAddress> electronicAddressSet = new HashSet<>(partyToDelete.getElectronicAddresses());
		for (ElectronicAddress electronicAddress : electronicAddressSet) {
			ElectronicAddress electronicAddres1 = new ElectronicAddress(electronicAddress.getType(), electronicAddress.getValue());
			party.getElectronicAddresses().add(electronicAddres1);
		}
	}

	private void joinPartyRelationships() {
		// A client relationship whose supplier is already the survivor would link the party to
		// itself, so it is removed and deleted; the others are re-pointed. The copy allows removal
		// during the loop, and the second loop mirrors this for supplier relationships.
		for (PartyRelationship partyRelationship : new HashSet<>(partyToDelete.getClientRelationships())) {
			if (party.equals(partyRelationship.getSupplierParty())) {
				partyToDelete.getClientRelationships().remove(partyRelationship);
				partyRelationship.delete(session);
			} else {
				partyRelationship.setClientParty(party);
				partyRelationship.save(session);
			}
		}

		for (PartyRelationship partyRelationship : new HashSet<>(partyToDelete.getSupplierRelationships())) {
			if (party.equals(partyRelationship.getClientParty())) {
				partyToDelete.getSupplierRelationships().remove(partyRelationship);
				partyRelationship.delete(session);
			} else {
				partyRelationship.setSupplierParty(party);
				partyRelationship.save(session);
			}
		}

	}

	private void performChecks() {
		// && binds tighter than ||, so both cross-type pairs are rejected. Same-kind pairs, and
		// parties that are neither Person nor Organization, pass.
		if ((party instanceof Person && partyToDelete instanceof Organization) ||
				party instanceof Organization && partyToDelete instanceof Person) {
			throw new UserException(I18n.i18n("PartyUtils.PartyTypeMismatch", "Cannot join a person with an organization and vice versa"));
		}

		if (PartyDAO.getInstance(session).checkUserExistenceByParty(partyToDelete)) {
			throw new UserException(I18n.i18n("PartyUtils.JoinedPartyInUseAsUser", "Joined party is assigned to a user and cannot be deleted"));
		}

		if (Party.defaultParty().equals(partyToDelete)) {
			throw new UserException(I18n.i18n("PartyUtils.JoinedPartyIsDefaultParty", "Joined party is the default party and cannot be deleted"));
		}

		// Sub-units of the default party are protected just like the default party itself.
		if (PartyUtils.findSubUnits(Party.defaultParty()).contains(partyToDelete)) {
			throw new UserException(I18n.i18n("PartyUtils.JoinedPartyIsOrganizationUnit", "Joined party is an organization unit and cannot be deleted"));
		}
	}

	/**
	 * One fresh PartySummary built from the new party is assigned to every order whose summary in
	 * the given field belongs to the old party. A subquery with a join selects the ids because HQL
	 * bulk updates cannot join directly. The field name is concatenated into the query, so it must
	 * be a mapped property of Order.
	 */
	public static void replacePartySummaryOnOrder(Session session, String partySummaryField, Party newParty, Party oldParty) {
		PartySummary newSummary = PartySummary.create(newParty);
		session.createQuery("UPDATE Order SET " + partySummaryField + " = :newSummary WHERE id IN (SELECT o.id FROM Order o LEFT JOIN o." + partySummaryField +
				" ps WHERE ps.party.id = :oldPartyId)").setParameter("newSummary", newSummary)
				.setParameter("oldPartyId", oldParty.getId()).executeUpdate();
	}

	/**
	 * Replaces a direct party reference in the named Order field; like the summary variant, the
	 * name goes straight into the query text.
	 */
	public static void replacePartyOnOrder(Session session, String partyField, Party newParty, Party oldParty) {
		session.createQuery("UPDATE Order SET " + partyField + " = :newParty WHERE " + partyField + " = :oldParty")
				.setParameter("newParty", newParty).setParameter("oldParty", oldParty).executeUpdate();
	}

	public void replacePartyOnEntities() {
		// Summary fields and direct party fields are rewritten separately, six of each.
		for (String summaryField : new String[]{"purchaser", "vendor", "salesAgent", "paymentReceiver", "orderInitiator", "deliveryReceiver"}) {
			replacePartySummaryOnOrder(session, summaryField, party, partyToDelete);
		}

		for (String partyField : new String[]{"purchaserParty", "vendorParty", "salesAgentParty", "paymentReceiverParty", "orderInitiatorParty", "deliveryReceiverParty"}) {
			replacePartyOnOrder(session, partyField, party, partyToDelete);
		}
	}

	private static void joinGeographicAddressesIfFirstIsNull(Party party, Party joinedParty, GeographicAddressType type) {
		// Copies type, line, post, country, state and description into a new address; an existing
		// address of that type on the survivor is never overwritten.
		if (party.getGeographicAddress(type) == null && joinedParty.getGeographicAddress(type) != null) {
			GeographicAddress joinedAddress = joinedParty.getGeographicAddress(type);
			GeographicAddress address = new GeographicAddress(type, joinedAddress.getAddressLine(), joinedAddress.getPost(),
					joinedAddress.getCountry(), joinedAddress.getState(), joinedAddress.getDescription());
			party.getGeographicAddresses().add(address);
		}
	}
}
