/*
 * Soft-deletable named entity for a kind of party role, stored in a single table with a
 * discriminator so subclasses share its rows. In this base class every hardcoded-type query
 * answers negatively (not hardcoded, no hardcoded kind, no match), and the role applies to both
 * organizations and persons; subclasses may override these answers. Custom property definitions
 * come from an optional, lazily loaded CustomPropertyTarget, and both lookups give an empty set or
 * null when no target is set.
 */
package si.quasara.blagajna.party.data.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.data.CustomPropertyTarget;
import si.quasara.blagajna.common.data.CustomPropertyType;
import si.quasara.common.data.SoftDeletableNamedEntity;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator", length = 40)
@I18nName("Party Role")
@I18nNamePlural("Party Roles")
public class PartyRoleType extends SoftDeletableNamedEntity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private CustomPropertyTarget customPropertyTarget;

	public PartyRoleType() {
	}

	public PartyRoleType(String name) {
		super(name);
	}

	public boolean isHardcodedType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType type) {
		return false;
	}

	public boolean isHardcoded() {
		return false;
	}

	public HardcodedPartyRoleType.HardcodedPartyRoleTypeType getHardcodedTypeType() {
		return null;
	}

	public boolean isApplicableToOrganizations() {
		return true;
	}

	public boolean isApplicableToPersons() {
		return true;
	}

	public CustomPropertyTarget getCustomPropertyTarget() {
		return customPropertyTarget;
	}

	public void setCustomPropertyTarget(CustomPropertyTarget customPropertyTarget) {
		this.customPropertyTarget = customPropertyTarget;
	}

	/**
	 * With a target, the result is a new HashSet copy, so callers can change it without touching
	 * the target's set. Without one, it is Collections.emptySet, which rejects additions.
	 */
	public Set<CustomPropertyType> getCustomPropertyTypes() {
		return getCustomPropertyTarget() == null ? Collections.emptySet()
				: new HashSet<>(getCustomPropertyTarget().getCustomPropertyTypes());
	}

	public CustomPropertyType getCustomPropertyType(String customPropertyTypeCode) {
		return getCustomPropertyTarget() == null ? null : getCustomPropertyTarget().getCustomPropertyType(customPropertyTypeCode);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
