/*
 * Three nullable Integer parts, written under their JSON names.
 */
package si.quasara.fiscalisation.slo.data.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The real estate of a fixed business premise in the land register.
 */
public class PropertyId {
	@JsonProperty("CadastralNumber")
	private Integer cadastralNumber;
	@JsonProperty("BuildingNumber")
	private Integer buildingNumber;
	@JsonProperty("BuildingSectionNumber")
	private Integer buildingSectionNumber;

	public PropertyId(Integer cadastralNumber, Integer buildingNumber, Integer buildingSectionNumber) {
		this.cadastralNumber = cadastralNumber;
		this.buildingNumber = buildingNumber;
		this.buildingSectionNumber = buildingSectionNumber;
	}

	/**
	 * Joins the three parts with slashes, for example 123/45/6. A missing part prints as null.
	 */
	@Override
	public String toString() {
		return cadastralNumber + "/" + buildingNumber + "/" + buildingSectionNumber;
	}
}
