/*
 * Role a party plays, stored with its subclasses in one table told apart by the "discriminator"
 * column. Each role links one party and a role type. Both links are mandatory in the mapping.
 */
package si.quasara.blagajna.party.data.common;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.BusinessException;
import si.quasara.common.data.SoftDeletableEntity;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="discriminator", columnDefinition="varchar(50)")
public class PartyRole extends SoftDeletableEntity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;
	
	@ManyToOne(optional=false)
	private PartyRoleType type;

	@ManyToOne(fetch=FetchType.LAZY, optional=false)
	private Party party;
	
	protected PartyRole(){
	}
	
	public PartyRole(Party party){
		// Leaves type null.
		this(null, party);
	}
	
	public PartyRole(PartyRoleType type, Party party){
		this.type=type;
		// The constructors assign party directly, so they skip the null check in setParty.
		this.party=party;
	}
	
	public PartyRoleType getType() {
		return this.type;
	}

	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		// Rejects null with a localized BusinessException naming this class and the "party" field.
		if (party==null)
			throw new BusinessException(I18n.i18n("User.PartyNullException","Please select a Party!"), this.getClass(), "party");
		
		this.party = party;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
