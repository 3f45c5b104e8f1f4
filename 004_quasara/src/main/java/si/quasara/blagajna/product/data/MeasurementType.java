package si.quasara.blagajna.product.data;

/**
 * Kinds of measurement recorded for a product.
 */
public enum MeasurementType {

	/**
	 * Specific weight
	 */
	DENSITY,

	/**
	 * Packaging weight
	 */
	PACKAGING_WEIGHT;

}
