/*
 * Mutable holder of a catalog's id, name and description. It is filled either through the full
 * constructor or through the no-argument constructor and the setters. Nothing checks the values,
 * so any field may be null.
 */
package si.quasara.posconnector;

public class PosConnectorCatalogDescriptor {

	private Long id;
	private String name;
	private String description;

	public PosConnectorCatalogDescriptor() {
	}

	public PosConnectorCatalogDescriptor(Long id, String name,
			String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
