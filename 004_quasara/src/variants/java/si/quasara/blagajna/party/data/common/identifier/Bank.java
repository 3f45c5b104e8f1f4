/*
 * Persistent bank that BankAccountNumber refers to. Its name comes from the named base class, and
 * it also holds an optional SWIFT code. Its localized text is simply that name.
 */
package si.quasara.blagajna.party.data.common.identifier;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import si.quasara.common.data.NamedEntity;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;
import si.quasara.common.i18n.Localized;

@Entity
@I18nName("Bank")
@I18nNamePlural("Banks")
public class Bank extends NamedEntity implements Localized {

	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;

	/**
	 * The database column is unique, so two banks cannot share the same SWIFT code.
	 */
	@Basic
	@Column(unique = true)
	@I18nName("Swift")
	private String swift;

	public Bank() {
	}

	/**
	 * Creates a bank without a SWIFT code.
	 */
	public Bank(String name) {
		this(name, null);
	}

	public Bank(String name, String swift) {
		super(name, true);
		this.swift = swift;
	}

	public String getSwift() {
		return swift;
	}

	public void setSwift(String swift) {
		this.swift = swift;
	}

	@Override
	public String toLocalizedString() {
		return getName();
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
