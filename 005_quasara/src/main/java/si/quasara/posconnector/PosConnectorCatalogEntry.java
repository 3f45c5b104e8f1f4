package si.quasara.posconnector;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Written to the SOAP caller by its fields, as are the categories and products that extend it. */
@XmlAccessorType(XmlAccessType.FIELD)
public class PosConnectorCatalogEntry {

	private Long id;
	private String name;
	private String code;
	private String description;

	public PosConnectorCatalogEntry() {
	}

	public PosConnectorCatalogEntry(Long id, String name, String code,
			String description) {
		this.id = id;
		this.name = name;
		this.code = code;
		this.description = description;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

}
