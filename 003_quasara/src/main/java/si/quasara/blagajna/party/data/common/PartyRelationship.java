/*
 * Persistent link between two parties in client and supplier roles, holding a description for each
 * direction, an optional relationship type and an active flag, with soft deletion from its
 * superclass. Both parties and both descriptions are mandatory columns. The description setters
 * reject null and run a length check before assigning. The party setters hand over to
 * BiDirAssocUtils with the name of the matching collection on Party. The full constructor runs
 * every setter and then stamps the last-modified fields.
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
	
	@ManyToOne(fetch=FetchType.EAGER, optional=false)
	private Party clientParty;
	
	@ManyToOne(fetch=FetchType.EAGER, optional=false)
	private Party supplierParty;
	
	@Basic(optional=false)
	private String supplierToClientDescription;
	
	@Basic(optional=false)
	private String clientToSupplierDescription;

	@ManyToOne(fetch=FetchType.EAGER)
	private PartyRelationshipType type;

	@Basic 
	private boolean active = true;
	
	/**
	 * No-argument constructor for JPA; both descriptions start non-null to match their
	 * optional=false columns.
	 */
	protected PartyRelationship(){
		
		this.supplierToClientDescription="";
		this.clientToSupplierDescription="";
		
	}
	
	/**
	 * Convenience constructor that creates the relationship as active.
	 */
	public PartyRelationship (String supplierToClientDescription, String clientToSupplierDescription, Party clientParty, Party supplierParty, PartyRelationshipType type){
		this(supplierToClientDescription, clientToSupplierDescription, clientParty, supplierParty, type, true);
	}
	
	/**
	 * Uses the public setters rather than plain field assignment, so the null and length checks
	 * and the association handling all apply. Descriptions are set first, so a null description
	 * throws before any party is attached.
	 */
	public PartyRelationship (String supplierToClientDescription, String clientToSupplierDescription, Party clientParty, Party supplierParty, PartyRelationshipType type, boolean active){
		
		this.setSupplierToClientDescription(supplierToClientDescription);
		this.setClientToSupplierDescription(clientToSupplierDescription);
		
		this.setClientParty(clientParty);
		this.setSupplierParty(supplierParty);
		this.setType(type);
		this.setActive(active);
		// Runs only after every field is set, so the modification stamp covers the finished state.
		updateLastModifiedFields();
	}

	
	
	public String getSupplierToClientDescription() {
		return supplierToClientDescription;
	}

	public void setSupplierToClientDescription(String supplierToClientDescription) {
		
		if (supplierToClientDescription==null)
			throw new NullPointerException ("ClientDescription should not be null!");
			
		// Checks the value against the length rule for the named field before assigning; because
		// the assignment comes after the check, a failed check leaves the old value in place.
		ValidationUtils.checkFieldLength(this, 
				"supplierToClientDescription", 
				supplierToClientDescription, 
				I18n.i18n("PartyRelationship.DescriptionTooLong", "Description should be shorter then {0} characters"));

		this.supplierToClientDescription = supplierToClientDescription;
	}

	public String getClientToSupplierDescription() {
		return clientToSupplierDescription;
	}

	public void setClientToSupplierDescription(String clientToSupplierDescription) {
		if (clientToSupplierDescription==null)
			throw new NullPointerException ("SupplierDescription should not be null!");

			
		ValidationUtils.checkFieldLength(this, 
				"clientToSupplierDescription", 
				clientToSupplierDescription, 
				I18n.i18n("PartyRelationship.DescriptionTooLong", "Description should be shorter then {0} characters"));

		this.clientToSupplierDescription = clientToSupplierDescription;
	}

	/**
	 * @return the type
	 */
	public PartyRelationshipType getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(PartyRelationshipType type) {
		this.type = type;
	}

	public Party getClientParty() {
		return clientParty;
	}

	public void setClientParty(Party clientParty) {
		// Delegates to BiDirAssocUtils with the Party collection name "clientRelationships" and
		// this side's property "clientParty"; this method does not assign the field itself.
		BiDirAssocUtils.addOrRemoveOneToMany(clientParty, this, "clientRelationships", "clientParty");
	}

	/**
	 * Assigns the field, then clears the supplier as well when the client is cleared, so the
	 * relationship does not keep a single party. Because clientParty is already null by then, a
	 * matching clear that reaches setSupplierPartyInternal stops instead of clearing back.
	 */
	private void setClientPartyInternal(Party clientParty) {
		this.clientParty = clientParty;
		if (clientParty ==null&& supplierParty!=null)
			this.setSupplierParty(null);
	}

	public Party getSupplierParty() {
		return supplierParty;
	}

	public void setSupplierParty(Party supplierParty) {
		BiDirAssocUtils.addOrRemoveOneToMany(supplierParty, this, "supplierRelationships", "supplierParty");
	}

	/**
	 * Mirror of setClientPartyInternal; assigning before the check likewise stops the two setters
	 * from clearing each other endlessly.
	 */
	private void setSupplierPartyInternal(Party supplierParty) {
		this.supplierParty = supplierParty;
		if (supplierParty ==null&& clientParty!=null)
			this.setClientParty(null);
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String toString(){
		return super.toString()+" type: "+(type==null?"null":type.getName())+"; client: "+(clientParty==null?"null":clientParty.getName())+"; supplier: "+(supplierParty==null?"":supplierParty.getName())+"; clientToSupplier: "+clientToSupplierDescription+"; supplierToClient: "+supplierToClientDescription;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Public access to the inherited updateLastModifiedFields, for changes made after
	 * construction.
	 */
	public void updateLastModified() {
	    updateLastModifiedFields();
    }
}
