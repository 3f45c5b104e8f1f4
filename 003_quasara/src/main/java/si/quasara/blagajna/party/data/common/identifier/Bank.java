/*
 * A named, localizable bank entity with an optional, unique SWIFT code. The code is widened to its
 * eleven-character form both on construction and on every update.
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
	
	/**
	 * Ids come from the generator named mggenerator and are stored in an int4 column.
	 */
	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;
	
	@Basic
	@Column(unique = true)
	@I18nName("Swift")
	private String swift;
	
	public Bank() {
	}
	
	public Bank(String name) {
		this(name, null);
	}
	
	public Bank(String name, String swift) {
		super(name, true);
		this.swift = getLongSwift(swift);
	}
	
	public String getSwift() {
		return this.swift;
	}
	
	public void setSwift(String swift) {
		this.swift = getLongSwift(swift);
	}
	
	@Override
	public String toLocalizedString() {
		return getName();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * An eight-character code gets XXX appended, so AAAABBCC becomes AAAABBCCXXX. Null and codes
	 * of any other length are kept as given.
	 */
	private String getLongSwift(String swift) {
		return swift != null && swift.length() == 8
             ? swift.concat("XXX")
             : swift;
	}
}
