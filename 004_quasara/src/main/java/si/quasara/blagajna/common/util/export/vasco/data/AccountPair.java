/*
 * Embeddable pair of a domestic and a foreign account code, each mapped to an 8-character column
 * of whatever entity or collection embeds it.
 */
package si.quasara.blagajna.common.util.export.vasco.data;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class AccountPair {

	@Column(length = 8)
	private String domesticAccount;
	
	@Column(length = 8)
	private String foreignAccount;
	
	/**
	 * JPA needs this no-arg constructor to build the embeddable when loading; both codes start
	 * null.
	 */
	public AccountPair() {
	}
	
	public AccountPair(String domesticAccount, String foreignAccount) {
		this.domesticAccount = domesticAccount;
		this.foreignAccount = foreignAccount;
	}

	public String getDomesticAccount() {
		return domesticAccount;
	}

	public void setDomesticAccount(String domesticAccount) {
		this.domesticAccount = domesticAccount;
	}

	public String getForeignAccount() {
		return foreignAccount;
	}

	public void setForeignAccount(String foreignAccount) {
		this.foreignAccount = foreignAccount;
	}
	
}
