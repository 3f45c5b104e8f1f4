/*
 * Links a client party to a supplier party, with a description of the link in each direction, an
 * optional relationship type and an active flag. Party assignments go through BiDirAssocUtils so
 * that the parties' clientRelationships and supplierRelationships collections stay in step with
 * the fields, and clearing either party clears the other. Descriptions are required and
 * length-checked before they are stored.
 */
package si.quasara.blagajna.party.data.common;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.data.BiDirAssocUtils;
import si.quasara.common.data.SoftDeletableEntity;
import si.quasara.common.hibernate.ValidationUtils;

@Entity
public class PartyRelationship extends SoftDeletableEntity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	/**
	 * The mapping requires both parties, and they are loaded together with the relationship.
	 */
	@ManyToOne(fetch=FetchType.EAGER, optional=false)
	private Party clientParty;

	@ManyToOne(fetch=FetchType.EAGER, optional=false)
	private Party supplierParty;

	@Basic(optional = false)
	private String supplierToClientDescription;

	@Basic(optional = false)
	private String clientToSupplierDescription;

	@ManyToOne(fetch = FetchType.EAGER)
	private PartyRelationshipType type;

	@Basic
	private boolean active = true;

	/**
	 * Hibernate!
	 */
	protected PartyRelationship() {
		// Empty descriptions keep the non-optional columns non-null for instances the persistence
		// layer creates before filling them in.
		super();
		supplierToClientDescription = "";
		clientToSupplierDescription = "";
	}

	public PartyRelationship(String supplierToClientDescription, String clientToSupplierDescription, Party clientParty, Party supplierParty, PartyRelationshipType type) {
		super();
		// Descriptions are set first, so a null or overlong description throws before either
		// party's collection is touched.
		setSupplierToClientDescription(supplierToClientDescription);
		setClientToSupplierDescription(clientToSupplierDescription);

		setClientParty(clientParty);
		setSupplierParty(supplierParty);
		
		setType(type);

		updateLastModifiedFields();
	}

	public String getSupplierToClientDescription() {
		return supplierToClientDescription;
	}

	public void setSupplierToClientDescription(String supplierToClientDescription) {
		if (supplierToClientDescription == null) {
			throw new NullPointerException("ClientDescription should not be null!");
		}

	    // The length check comes before the assignment, so a rejected value leaves the old
	    // description in place; the message's {0} is the character limit.
	    ValidationUtils.checkFieldLength(this, "supplierToClientDescription", supplierToClientDescription, I18n.i18n("PartyRelationship.DescriptionTooLong", "Description should be shorter then {0} characters"));

		this.supplierToClientDescription = supplierToClientDescription;
	}

	public String getClientToSupplierDescription() {
		return clientToSupplierDescription;
	}

	public void setClientToSupplierDescription(String clientToSupplierDescription) {
		if (clientToSupplierDescription == null) {
			throw new NullPointerException ("SupplierDescription should not be null!");
		}
		
	    ValidationUtils.checkFieldLength(this, "clientToSupplierDescription", clientToSupplierDescription, I18n.i18n("PartyRelationship.DescriptionTooLong", "Description should be shorter then {0} characters"));
		
		this.clientToSupplierDescription = clientToSupplierDescription;
	}

	public PartyRelationshipType getType() {
		return type;
	}

	public void setType(PartyRelationshipType type) {
		this.type = type;
	}

	public Party getClientParty() {
		return clientParty;
	}

	/**
	 * The field is not assigned here; BiDirAssocUtils receives the party, this relationship and
	 * the names of the collection and back-reference to keep in step.
	 */
	public void setClientParty(Party clientParty) {
		/* Maintain relationships bidirectionally */
		BiDirAssocUtils.addOrRemoveOneToMany(clientParty, this, "clientRelationships", "clientParty");
	}
	
	/* friend method for BiDirAssocUtils */
	private void setClientPartyInternal(Party clientParty) {
		// The field is assigned before the check below, so when clearing comes back through
		// setSupplierPartyInternal, clientParty is already null and the chain stops.
		this.clientParty = clientParty;
		
		/* handle symmetrical relationships */
		if (clientParty == null && supplierParty != null) setSupplierParty(null);
		
	}

	public Party getSupplierParty() {
		return supplierParty;
	}

	public void setSupplierParty(Party supplierParty) {
		/* Maintain relationships bidirectionally */
		BiDirAssocUtils.addOrRemoveOneToMany(supplierParty, this, "supplierRelationships", "supplierParty");
	}
	
	/* friend method for BiDirAssocUtils */
	private void setSupplierPartyInternal(Party supplierParty) {
		// Mirrors the client side: clearing the supplier also clears the client, and assigning
		// first ends the mutual calls.
		this.supplierParty = supplierParty;
		
		/* handle symmetrical relationships */
		if (supplierParty == null && clientParty != null) setClientParty(null);
	}

	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(super.toString());
		// A null type or client prints as null, while a null supplier prints as an empty string.
		builder.append(" type: ").append(type == null ? "null":type.getName()).append("; ");
		builder.append("client: ").append(clientParty == null ? "null" : clientParty.getName()).append("; ");
		builder.append("supplier: ").append(supplierParty == null ? "" : supplierParty.getName()).append("; ");
		builder.append("clientToSupplier: ").append(clientToSupplierDescription).append("; ");
		builder.append("supplierToClient: ").append(supplierToClientDescription);
		
		return builder.toString();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	/**
	 * Exposes updateLastModifiedFields under a public name for code outside this class.
	 */
	public void updateLastModified() {
		updateLastModifiedFields();
	}
	
}
