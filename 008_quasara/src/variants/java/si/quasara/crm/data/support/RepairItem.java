/*
 * Persistent record of one item taken in for repair. It ties the item to the support case it
 * belongs to and tracks its repair status. A location string is kept in a field inherited from the
 * catalog base class. Code, name and description are passed to that base class.
 */
package si.quasara.crm.data.support;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import si.quasara.common.data.CatalogEntity;

@Entity
public class RepairItem extends CatalogEntity 
{
	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;
	
	/**
	 * Many repair items can point to one support case through the support_case_id column.
	 */
	@ManyToOne
	@JoinColumn(name = "support_case_id")
	private SupportCase supportCase;
	
	/**
	 * The constant's name is stored, so renaming a RepairItemStatus constant leaves existing rows
	 * unreadable.
	 */
	@Enumerated(EnumType.STRING)
	private RepairItemStatus status = RepairItemStatus.RECEIVED;

	public RepairItem() {
		super();
	}

	public RepairItem(String code, String name) {
		super(code, name);
	}

	public RepairItem(String code, String name, String description) {
		super(code, name, description);
	}

	public SupportCase getSupportCase() {
		return supportCase;
	}

	public void setSupportCase(SupportCase supportCase) {
		this.supportCase = supportCase;
	}

	public RepairItemStatus getStatus() {
		return status;
	}

	public void setStatus(RepairItemStatus status) {
		this.status = status;
	}
	
	// The location is kept in the generic string field inherited from CatalogEntity
	public void setLocation(String value) {
		zzString1 = value;
	}
	
	public String getLocation() {
		return zzString1;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
