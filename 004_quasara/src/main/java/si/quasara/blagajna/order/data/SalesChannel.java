/*
 * Persistent catalog entry for a sales channel, carrying the code, name and optional description
 * handled by SoftDeletableCatalogEntity and adding only its own generated id.
 */
package si.quasara.blagajna.order.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import si.quasara.common.data.SoftDeletableCatalogEntity;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;

@Entity
@I18nName("Sales channel")
@I18nNamePlural("Sales channels")
public class SalesChannel extends SoftDeletableCatalogEntity {

	/**
	 * Assigned by the named generator when the entity is persisted and stored as a 4-byte int
	 * column, so values must fit in an int even though the field is a Long.
	 */
	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;

	public SalesChannel() {
		super();
	}

	public SalesChannel(String code, String name) {
		super(code, name);
	}

	public SalesChannel(String code, String name, String description) {
		super(code, name, description);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
