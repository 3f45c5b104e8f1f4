/*
 * Holds the three integer parts of a real-estate identifier and converts between them and a
 * comma-joined string.
 */
package si.quasara.fiscalisation.slo;

public class RealEstateIdentifier {
   /**
    * All parts are null, so toIdentifierString gives "null,null,null", which the string
    * constructor cannot parse back.
    */
   public static final RealEstateIdentifier EMPTY = new RealEstateIdentifier(null, null, null);

   private static final String DELIMITER = ",";

   private Integer cadastralNumber;
   private Integer buildingNumber;
   private Integer buildingSectionNumber;

   public RealEstateIdentifier(String identifier) {
      // Fewer than three parts throws ArrayIndexOutOfBoundsException, non-numeric parts throw
      // NumberFormatException, and any extra parts are ignored.
      String[] parts = identifier.split(DELIMITER);
      this.cadastralNumber = Integer.parseInt(parts[0]);
      this.buildingNumber = Integer.parseInt(parts[1]);
      this.buildingSectionNumber = Integer.parseInt(parts[2]);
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
      // Parts 123, 45 and 6 give "123,45,6".
      return cadastralNumber + DELIMITER + buildingNumber + DELIMITER + buildingSectionNumber;
   }
}
