/*
 * Builds the ZOI and EOR receipt lines: a missing or empty ZOI gives an empty line, and a missing
 * or blank EOR prints "Ni povezave".
 */
package si.quasara.fiscalisation.slo;

/** Formatiranje vrstic z oznakama ZOI in EOR */
public class TaxReferenceLinesFormatter {

	public static String getZoiLabel(String zoi) {

		if (zoi == null || zoi.isEmpty()) return "";

		return "ZOI: " + zoi;
	}

	public static String getEorLabel(String eor) {
		return "EOR: " + ((eor == null || eor.trim().isEmpty()) ? "Ni povezave" : eor);
	}
}
