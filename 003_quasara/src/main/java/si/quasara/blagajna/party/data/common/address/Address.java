package si.quasara.blagajna.party.data.common.address;

import javax.persistence.Basic;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import si.quasara.common.data.SoftDeletable;

/**
 * Common part of a party's geographic addresses, electronic addresses and phone numbers: each kind
 * has its own table. A deleted address stays in the database.
 */
@MappedSuperclass
public abstract class Address extends si.quasara.common.data.Entity implements SoftDeletable {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	@Basic
	private boolean deleted;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
