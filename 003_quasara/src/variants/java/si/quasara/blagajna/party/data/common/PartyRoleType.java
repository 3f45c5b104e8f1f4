/*
 * Named, soft-deletable kind of party role, stored with its subclasses in one table whose
 * discriminator column holds at most 40 characters. This base type reports itself as not hardcoded
 * and having no hardcoded kind. It applies to both organizations and persons. A subclass may
 * override these answers.
 */
package si.quasara.blagajna.party.data.common;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import si.quasara.common.data.SoftDeletableNamedEntity;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;

@I18nName("Party Role")
@I18nNamePlural("Party Roles")
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator", length = 40)
public class PartyRoleType extends SoftDeletableNamedEntity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition="int4")
	private Long id;
	
	public PartyRoleType() {
	}
	
	public PartyRoleType(String name){
		super(name);
	}
	
	/**
	 * Always false here, whatever kind is passed in.
	 */
	public boolean isHardcodedType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType hardcodedType){
		return false;
	}

	public boolean isHardcoded(){
		return false;
	}

	public HardcodedPartyRoleType.HardcodedPartyRoleTypeType getHardcodedTypeType()
    {
        return null;
    }

	public boolean isApplicableToOrganizations() {
		return true;
	}

	public boolean isApplicableToPersons() {
		return true;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
