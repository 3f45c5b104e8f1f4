/*
 * Maps a headerless, unquoted row to person data: the registration number from column 0, a full
 * name from column 1 split by PersonRowParserHelper, a payer name from column 4 and card data from
 * column 5. Payer names pass through a fixed lookup table that folds spelling variants of one
 * company onto a single canonical name, so rows typed differently resolve to the same payer. Files
 * are read as windows-1250 text with a txt extension.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

import java.util.HashMap;
import java.util.Map;

public class LekPersonRowParser extends AbstractPersonRowParser {

	public static final String FORMAT_NAME = "Lek";

	private static final int IDENTIFIER_COLUMN_IDX = 0;
	private static final int FULL_NAME_COLUMN_IDX = 1;
	private static final int COMPANY_NAME_COLUMN_IDX = 4;
	private static final int CARD_DATA_COLUMN_IDX = 5;

	/**
	 * Static and shared by every instance, and filled once by the static initializer when the
	 * class loads. Keys are the raw column values as they appear in files; values are the
	 * canonical payer names returned in their place.
	 */
	private static Map<String, String> partyDuplicates = new HashMap<>();

	static {

		// Keys are matched exactly, so each variation in case, spacing, hyphenation or spelling
		// needs its own entry; several keys differ only by a doubled space or a missing letter.
		partyDuplicates.put("ADDECCO", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO - ŠS", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO  ŠS", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO - ŠTUDENT", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO - ŠTUDENTSKI SERVIS", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO H.R.", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO H.R. D.O.O.", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO H.R.D.O.O.", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO NDČ", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO ŠS", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO ŠTUDENT", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO -ŠTUDENTSKI SERVIS", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO ŠTUDENTSKI SERVIS", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO-DČVNDČ", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO-NDČ", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO-ŠTUDENSTKI SERVIS", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO-ŠTUDENTSKI  SERVIS", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO-ŠTUDENTSKI SERVIS", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECCO-ŠTUENTSKI SERVIS", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ADECO", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ŠS ADECCO", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ŠTUDENTSKI SERVIS ADECCO", "Adecco H.r. d.o.o.");
		partyDuplicates.put("ŠTUDENTSKO DELO ADECCO", "Adecco H.r. d.o.o.");


		partyDuplicates.put("KARIERA", "Kariera d.o.o.");
		partyDuplicates.put("KARIERA ? ŠTUDENT", "Kariera d.o.o.");
		partyDuplicates.put("KARIERA - ŠTUDENTSKI SERVIS", "Kariera d.o.o.");
		partyDuplicates.put("KARIERA D.O.O.", "Kariera d.o.o.");
		partyDuplicates.put("KARIERA HSG", "Kariera d.o.o.");
		partyDuplicates.put("KARIERA NDČ", "Kariera d.o.o.");
		partyDuplicates.put("KARIERA ŠS", "Kariera d.o.o.");
		partyDuplicates.put("KARIERA ŠTUDENT", "Kariera d.o.o.");
		partyDuplicates.put("KARIERA -ŠTUDENTSKI SERVIS", "Kariera d.o.o.");
		partyDuplicates.put("KARIERA ŠTUDENTSKI SERVIS", "Kariera d.o.o.");
		partyDuplicates.put("KARIERA-DČVNDČ", "Kariera d.o.o.");
		partyDuplicates.put("KARIERA-HSG", "Kariera d.o.o.");
		partyDuplicates.put("KARIERA-NDČ", "Kariera d.o.o.");
		partyDuplicates.put("KARIERA-ŠTUDENTSKI SERVIS", "Kariera d.o.o.");
		partyDuplicates.put("KARIERRA-ŠTUDENTSKI SERVIS", "Kariera d.o.o.");
		partyDuplicates.put("ŠS KARIERA", "Kariera d.o.o.");
		partyDuplicates.put("ŠTUDENTSKI SERVIS KARIERA", "Kariera d.o.o.");

		partyDuplicates.put("KODESIS D.O.O.", "Kodesis, d.o.o.");
		partyDuplicates.put("LEK d.d.", "CBRE GWS, upravljanje z nepremičninami, d.o.o.");
		partyDuplicates.put("CBRE", "CBRE GWS d.o.o.");
		partyDuplicates.put("CBRE PARTNER/AFFLIATE", "CBRE GWS d.o.o.");

		partyDuplicates.put("LOMBAR", "Lombar d.o.o.");
		partyDuplicates.put("LOMBAR - ČISTILNI SERVIS", "Lombar d.o.o.");
		partyDuplicates.put("LOMBAR ČS", "Lombar d.o.o.");
		partyDuplicates.put("LOMBAR D.O.O.", "Lombar d.o.o.");
		partyDuplicates.put("LOMBAR-ČISTILNI SERVIS", "Lombar d.o.o.");

		partyDuplicates.put("VEOLIA", "Veolia Industries Gsl d.o.o.");
		partyDuplicates.put("VEOLIA-NDČ", "Veolia Industries Gsl d.o.o.");
	}

	@Override
	public String getFormatName() {
		return FORMAT_NAME;
	}

	@Override
	protected String getCardData(String[] rowValues) {
		// Column 5 is the highest index read by this parser, so each row needs at least six values
		// or an ArrayIndexOutOfBoundsException is thrown.
		return rowValues[CARD_DATA_COLUMN_IDX];
	}

	@Override
	protected String getRegistrationNumber(String[] rowValues) {
		return rowValues[IDENTIFIER_COLUMN_IDX];
	}

	@Override
	protected String getLastName(String[] rowValues) {
		return PersonRowParserHelper.parseLastName(rowValues[FULL_NAME_COLUMN_IDX]);
	}

	@Override
	protected String getFirstName(String[] rowValues) {
		return PersonRowParserHelper.parseFirstName(rowValues[FULL_NAME_COLUMN_IDX]);
	}

	@Override
	protected String getPayerName(String[] rowValues) {
		String payerName = rowValues[COMPANY_NAME_COLUMN_IDX];
		// A value found in the table is replaced by its canonical name; any other value is
		// returned exactly as read. For example, a key written with a doubled space is mapped, but
		// the same text with a tab in place of the spaces is not.
		return partyDuplicates.containsKey(payerName) ? partyDuplicates.get(payerName) : payerName;
	}

	@Override
	public boolean expectsHeader() {
		return false;
	}

	@Override
	public boolean hasQuotedRows() {
		return false;
	}

	@Override
	public boolean hasPayerName() {
		return true;
	}

	/**
	 * Returning true asks for the registration number to be included in the customer name, unlike
	 * the false default in AbstractPersonRowParser.
	 */
	@Override
	public boolean shouldNameIncludeRegistrationNumber() {
		return true;
	}

	@Override
	public String getPredefinedFileEncoding() {
		// windows-1250 is a single-byte Central European code page. Letters such as Š and Č in the
		// lookup keys only match the file's text when it is decoded with this charset.
		return "windows-1250";
	}

	@Override
	public String getPredefinedFileExtension() {
		return "txt";
	}
}
