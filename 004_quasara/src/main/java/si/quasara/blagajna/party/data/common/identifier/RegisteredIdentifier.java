/*
 * Persistent identifier of a given type, stored with its subclasses in one table and told apart by
 * a discriminator column. The constructor sets the type and then the identifier, and each setter
 * rejects null and runs a check: the type through checkType, the identifier through the type's
 * validate. Because the mapping annotations sit on fields, JPA fills them directly without running
 * these checks.
 */
package si.quasara.blagajna.party.data.common.identifier;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import si.quasara.common.hibernate.AdditionalSql;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator", columnDefinition = "varchar(50)")
@AdditionalSql("CREATE UNIQUE INDEX party_vat_id_unique_index ON registered_identifiers (party_id) WHERE type='VAT_ID';")
public class RegisteredIdentifier extends si.quasara.common.data.Entity implements Comparable<RegisteredIdentifier> {
	
	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;
	
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private RegisteredIdentifierType type;
	
	@Basic(optional = false)
	private String identifier;
	
	protected RegisteredIdentifier() {
	}
	
	public RegisteredIdentifier(RegisteredIdentifierType type, String identifier) {
		// The type must come first, because setIdentifier validates through it and would otherwise
		// hit a null type.
		setType(type);
		setIdentifier(identifier);
	}
	
	public RegisteredIdentifierType getType() {
		return type;
	}
	
	public void setType(RegisteredIdentifierType type) {
		if (type == null) {
			throw new NullPointerException("type should not be null!");
		}
		checkType(type);
		this.type = type;
	}
	
	/**
	 * Subclasses override this to narrow the allowed types. The base class rejects BANK_ACCOUNT,
	 * which belongs only to BankAccountNumber.
	 */
	protected void checkType(RegisteredIdentifierType type) {
		if (type == RegisteredIdentifierType.BANK_ACCOUNT) {
			throw new IllegalArgumentException("Bank accounts have to be of class BankAccountNumber!");
		}
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public void setIdentifier(String identifier) {
		if (identifier == null) {
			throw new NullPointerException("identifier should not be null!");
		}
		// A rejected value throws before assignment and leaves the old identifier in place.
		type.validate(identifier);
		this.identifier = identifier;
	}
	
	@Override
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	@Override
	public int compareTo(RegisteredIdentifier o) {
		if (o == this) {
			return 0;
		}
		// A null argument sorts before every identifier.
		if (o == null) {
			return 1;
		}
		// Ordering follows the guid from the base entity, not the type or the identifier text.
		return getGuid().compareTo(o.getGuid());
	}

}
