/*
 * Persistent, soft-deletable link between a party and a role type, stored in one table shared with
 * subclasses that are told apart by a discriminator column. Each role can carry custom properties,
 * which it owns through a party_role_id foreign key with all operations cascaded. The type is
 * fixed at construction, with no setter here. The party can be replaced later, and setParty
 * refuses null with a localized business error.
 */
package si.quasara.blagajna.party.data.common;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.EntityWithCustomProperties;
import si.quasara.common.BusinessException;
import si.quasara.common.data.SoftDeletableEntity;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator", columnDefinition = "varchar(50)")
public class PartyRole extends SoftDeletableEntity implements EntityWithCustomProperties {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	@ManyToOne(optional = false)
	private PartyRoleType type;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private Party party;

	/**
	 * Returned directly by getCustomProperties, so removing an entry from this set lets the
	 * orphan-delete cascade remove that property's row.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@JoinColumn(name = "party_role_id")
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	private Set<CustomProperty> customProperties = new HashSet<>();

	protected PartyRole() {
	}

	public PartyRole(Party party) {
		this(null, party);
	}

	public PartyRole(PartyRoleType type, Party party) {
		this.type = type;
		this.party = party;
	}

	public PartyRoleType getType() {
		return type;
	}

	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		if (party == null) {
			throw new BusinessException(I18n.i18n("User.PartyNullException", "Please select a Party!"),
					getClass(), "party");
		}
		this.party = party;
	}

	@Override
	public Set<CustomProperty> getCustomProperties() {
		return customProperties;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
