/*
 * Holds a Croatian fiscal tax reference as a JIR plus a protective code (zascitniKod) and converts
 * it to and from the single string stored on an invoice. The two parts are joined by DELIMITER, or
 * the whole string is the fixed NON_FISCAL_REFERENCE marker. The getters return localized
 * placeholder texts where a part is missing or the invoice is non fiscal.
 */
package si.quasara.fiscalisation.cro;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.util.StringUtils;

public class CroTaxReference {

	static final String DELIMITER = "&&";
	public static final String EMPTY_JIR = "";
	public static final String NON_FISCAL_REFERENCE = "NON FISCAL";
	private String jir;
	private String zascitniKod;
	private String taxReference;

	/**
	 * Parses a stored reference. For "ABC&&XYZ" jir is ABC and the code is XYZ. For "&&XYZ" jir is
	 * empty, so hasJir is false. For "ABC&&" split drops the trailing empty part, so the code
	 * stays null.
	 */
	public CroTaxReference(String taxReference) {
		this.taxReference = taxReference;
		if (taxReference != null && !taxReference.isEmpty() && isFiscal()) {
			String[] parts = taxReference.split(DELIMITER);
			jir = parts[0];
			if (parts.length > 1)
				zascitniKod = parts[1];
		}
	}

	/**
	 * A null reference, as left by the two-argument constructor, counts as fiscal.
	 */
	private boolean isFiscal() {
		return taxReference == null || !taxReference.equals(NON_FISCAL_REFERENCE);
	}

	public CroTaxReference(String jir, String zascitniKod) {
		this.jir = jir;
		this.zascitniKod = zascitniKod;
	}

	public String toTaxReference() {
		if (!isFiscal())
			return NON_FISCAL_REFERENCE;
		return (jir == null ? EMPTY_JIR : jir) + DELIMITER + (zascitniKod == null ? "" : zascitniKod);
	}

	public String getJir() {
		if (!isFiscal())
			return I18n.i18n("CroTaxReference.NonFiscalInvoice", "Non fiscal invoice");
		if (!hasJir())
			return I18n.i18n("CroTaxReference.OfflineModeJirText", "Offline mode: no JIR");
		return jir;
	}

	/**
	 * @return true if tax reference has JIR (note that non fiscal or offline tax reference has no
	 *         JIR)
	 */
	public boolean hasJir() {
		return jir != null && !jir.isEmpty();
	}

	public String getZascitniKod() {
		if (!isFiscal())
			return I18n.i18n("CroTaxReference.NonFiscalInvoice", "Non fiscal invoice");
		if (zascitniKod == null || zascitniKod.isEmpty())
			return I18n.i18n("CroTaxReference.OfflineModeZascitniKodText", "Offline mode: no ZASCITNI KOD");
		return zascitniKod;
	}

	public String toLocalizedMultiLineString() {
		return StringUtils.build("\n", new Object[] {
		        I18n.i18n("CroTaxReference.Jir", "JIR:") + " " + getJir(),
		        I18n.i18n("CroTaxReference.ZascitniKod", "Zaš. kod:") + " " + getZascitniKod() });
	}

}
