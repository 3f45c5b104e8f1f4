/*
 * Persistent entity holding six free-text export settings (person responsible, budget account,
 * account, sub-account, cost center and missingCode) as plain String columns with getters and
 * setters. No defaults or validation are applied, so every field reads null until it is set or
 * loaded.
 */
package si.quasara.blagajna.common.util.export.mferac.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class MferacExportSettings extends si.quasara.common.data.Entity {

	/**
	 * The key comes from the generator named mggenerator but is mapped to an int4 column, so
	 * stored values must fit a 32-bit integer even though the field is a Long.
	 */
	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;

	@Basic
	private String personResponsible;
	@Basic
	private String budgetAccount;
	@Basic
	private String account;
	@Basic
	private String subAccount;
	@Basic
	private String costCenter;
	@Basic
	private String missingCode;

	public String getPersonResponsible() {
		return personResponsible;
	}

	public void setPersonResponsible(String personResponsible) {
		this.personResponsible = personResponsible;
	}

	public String getBudgetAccount() {
		return budgetAccount;
	}

	public void setBudgetAccount(String budgetAccount) {
		this.budgetAccount = budgetAccount;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getSubAccount() {
		return subAccount;
	}

	public void setSubAccount(String subAccount) {
		this.subAccount = subAccount;
	}

	public String getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(String costCenter) {
		this.costCenter = costCenter;
	}

	public String getMissingCode() {
		return missingCode;
	}

	public void setMissingCode(String missingCode) {
		this.missingCode = missingCode;
	}

	/**
	 * Overrides the base entity's accessor; it returns null on a new instance until an id is
	 * generated or set.
	 */
	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
