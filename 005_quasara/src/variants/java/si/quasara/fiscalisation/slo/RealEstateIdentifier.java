/*
 * Holds the three-part real estate identifier of a business premise: cadastral number, building
 * number and building section number. It can be built from its numbers or parsed from the
 * comma-separated text that toIdentifierString produces.
 */
package si.quasara.fiscalisation.slo;

/**
 * Razred predstaljuje entiteto, ki predstavlja identifikator nepremičnine na točki,
 * kjer je vzpostavljena poslovna enota
 */
public class RealEstateIdentifier {

	private static final String DELIMITER = ",";
	
	private Integer cadastralNumber;
	private Integer buildingNumber;
	private Integer buildingSectionNumber;
	
	/**
	 * Expects text like "1234,56,7". Fewer than three parts throw ArrayIndexOutOfBoundsException.
	 * Non-numeric parts, including ones with spaces such as " 56", throw NumberFormatException.
	 * Parts after the third are ignored.
	 */
	public RealEstateIdentifier(String identifier) {
		String[] parts = identifier.split(DELIMITER);
		cadastralNumber = Integer.parseInt(parts[0]);
		buildingNumber = Integer.parseInt(parts[1]);
		buildingSectionNumber = Integer.parseInt(parts[2]);
	}
	
	public RealEstateIdentifier(Integer cadastralNumber, Integer buildingNumber, Integer buildingSectionNumber) {
		this.cadastralNumber = cadastralNumber;
		this.buildingNumber = buildingNumber;
		this.buildingSectionNumber = buildingSectionNumber;
	}
	
	public Integer getCadastralNumber() {
		return cadastralNumber;
	}

	public Integer getBuildingNumber() {
		return buildingNumber;
	}

	public Integer getBuildingSectionNumber() {
		return buildingSectionNumber;
	}

	public String toIdentifierString() {
		return cadastralNumber + DELIMITER + buildingNumber + DELIMITER + buildingSectionNumber;
	}
}
