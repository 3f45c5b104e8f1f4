/*
 * Persistent, soft-deletable named entity for a kind of relationship between two parties, holding
 * one label for the supplier-to-client direction and one for the client-to-supplier direction. The
 * label setters require a non-null value of at most 40 characters, and the public constructor goes
 * through them so the checks also apply at creation. The type enum controls deletion: delete
 * throws for any type other than OTHER, and only then does the superclass delete run.
 */
package si.quasara.blagajna.party.data.common;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.data.SoftDeletableNamedEntity;

@Entity
public class PartyRelationshipType extends SoftDeletableNamedEntity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;

	/**
	 * Both column lengths and both setter checks use this value, so changing it changes the schema
	 * and the validation together.
	 */
	public static final int MAX_RELATIONSHIP_NAME_LENGTH = 40;

	@Column(length = MAX_RELATIONSHIP_NAME_LENGTH, nullable = false)
	private String supplierToClientName;

	@Column(length = MAX_RELATIONSHIP_NAME_LENGTH, nullable = false)
	private String clientToSupplierName;

	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private PartyRelationshipTypeType type;

	/**
	 * Empty labels and OTHER keep the non-null columns filled when the entity is built without
	 * arguments, and leave such an instance deletable.
	 */
	protected PartyRelationshipType() {
		supplierToClientName = "";
		clientToSupplierName = "";
		type = PartyRelationshipTypeType.OTHER;
	}

	/**
	 * New types always start as OTHER; a caller that needs another kind must call setType
	 * afterwards.
	 */
	public PartyRelationshipType(String supplierToClientName, String clientToSupplierName, String name) {
		super(name);
		setSupplierToClientName(supplierToClientName);
		setClientToSupplierName(clientToSupplierName);
		type = PartyRelationshipTypeType.OTHER;
	}

	public String getSupplierToClientName() {
		return supplierToClientName;
	}

	public void setSupplierToClientName(String supplierToClientName) {
		// Null raises NullPointerException rather than a BusinessException; a 40-character label
		// passes, while a 41-character one fails with a localized message tied to this field.
		if (supplierToClientName == null) {
			throw new NullPointerException("SupplierToClientName should not be null!");
		}
		if (supplierToClientName.length() > MAX_RELATIONSHIP_NAME_LENGTH) {
			throw new BusinessException(I18n.i18n("PartyRelationshipType.SupplierToClientNameTooLong",
					"SupplierToClientName may contain only up to {0} characters",
					MAX_RELATIONSHIP_NAME_LENGTH), getClass(), "supplierToClientName");
		}
		this.supplierToClientName = supplierToClientName;
	}

	public String getClientToSupplierName() {
		return clientToSupplierName;
	}

	public void setClientToSupplierName(String clientToSupplierName) {
		if (clientToSupplierName == null) {
			throw new NullPointerException("ClientToSupplierName should not be null!");
		}
		if (clientToSupplierName.length() > MAX_RELATIONSHIP_NAME_LENGTH) {
			throw new BusinessException(I18n.i18n("PartyRelationshipType.ClientToSupplierNameTooLong",
					"ClientToSupplierName may contain only up to {0} characters",
					MAX_RELATIONSHIP_NAME_LENGTH), getClass(), "clientToSupplierName");
		}
		this.clientToSupplierName = clientToSupplierName;
	}

	public PartyRelationshipTypeType getType() {
		return type;
	}

	/**
	 * Accepts any value, null included; delete compares against OTHER, so any other value, null
	 * too, makes the type undeletable.
	 */
	public void setType(PartyRelationshipTypeType type) {
		this.type = type;
	}

	@Override
	public void delete(Session session) {
		// The check comes before super.delete, so a refused call removes nothing.
		if (type != PartyRelationshipTypeType.OTHER) {
			throw new UserException(I18n.i18n("PartyRelationshipType.NotDeletable",
					"This type of party relationship can't be deleted!"));
		}
		super.delete(session);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
