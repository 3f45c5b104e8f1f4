package si.quasara.blagajna.party.data.common;

import java.util.Date;

import org.hibernate.Session;

/**
 * A relationship between two parties seen from the left party's side. leftIsClient tells whether
 * the left party is the client of the relationship or its supplier.
 */
public abstract class AbstractPartyRelationship {

	protected boolean leftIsClient;

	private Party leftParty;
	private Party rightParty;
	private String leftToRightDescription;
	private String rightToLeftDescription;
	private PartyRelationshipType type;
	private boolean active = true;
	private String lastModifiedBy;
	private Date lastModifiedTimestamp;

	public boolean isLeftIsClient() {
		return leftIsClient;
	}

	public void setLeftIsClient(boolean leftIsClient) {
		this.leftIsClient = leftIsClient;
	}

	public Party getLeftParty() {
		return leftParty;
	}

	public void setLeftParty(Party leftParty) {
		this.leftParty = leftParty;
	}

	public Party getRightParty() {
		return rightParty;
	}

	public void setRightParty(Party rightParty) {
		this.rightParty = rightParty;
	}

	public String getLeftToRightDescription() {
		return leftToRightDescription;
	}

	public void setLeftToRightDescription(String leftToRightDescription) {
		this.leftToRightDescription = leftToRightDescription;
	}

	public String getRightToLeftDescription() {
		return rightToLeftDescription;
	}

	public void setRightToLeftDescription(String rightToLeftDescription) {
		this.rightToLeftDescription = rightToLeftDescription;
	}

	public PartyRelationshipType getType() {
		return type;
	}

	public void setType(PartyRelationshipType type) {
		this.type = type;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public Date getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(Date lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	/**
	 * The type's name for the left party's side: client to supplier when the left party is the
	 * client.
	 */
	public String getLeftToRightTypeName() {
		return leftIsClient ? type.getClientToSupplierName() : type.getSupplierToClientName();
	}

	/**
	 * A new relationship with this one's values, the left party as client or supplier as
	 * leftIsClient says.
	 */
	public PartyRelationship createPartyRelationship(Session session) {
		if (leftIsClient) {
			return new PartyRelationship(rightToLeftDescription, leftToRightDescription, leftParty, rightParty, type, active);
		}
		return new PartyRelationship(leftToRightDescription, rightToLeftDescription, rightParty, leftParty, type, active);
	}
}
