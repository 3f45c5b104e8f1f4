/*
 * Base for person row parsers. getRowData assembles a CsvParsedPersonData by calling four abstract
 * column extractors and two optional payer hooks, while the remaining methods describe the file
 * format through defaults that subclasses override.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

public abstract class AbstractPersonRowParser implements PersonRowParserWithPredefinedValues<CsvParsedPersonData> {

	public CsvParsedPersonData getRowData(String[] rowValues) {
		// The registration number becomes the identifier. The argument order must follow the
		// CsvParsedPersonData constructor, which takes the first name before the last name.
		return new CsvParsedPersonData(getRegistrationNumber(rowValues), getFirstName(rowValues), getLastName(rowValues), getCardData(rowValues), getPayerName(rowValues), getPayerCode(rowValues));
	}

	protected abstract String getCardData(String[] rowValues);

	protected abstract String getLastName(String[] rowValues);

	protected abstract String getFirstName(String[] rowValues);

	protected abstract String getRegistrationNumber(String[] rowValues);

	protected String getPayerName(String[] rowValues) {
		return null;
	}

	protected String getPayerCode(String[] rowValues) {
		return null;
	}

	public boolean expectsHeader() {
		return true;
	}

	public boolean hasQuotedRows() {
		return false;
	}

	public boolean hasPayerName() {
		//default false, override in Parsers
		return false;
	}

	public boolean hasPayerCode() {
		//default false, override in Parsers
		return false;
	}

	/**
	 * Declared final so payer detection always follows the two flags; a subclass that enables
	 * either flag gets true.
	 */
	public final boolean hasPayer() {
		return hasPayerName() || hasPayerCode();
	}

	public boolean shouldNameIncludeRegistrationNumber() {
		return false;
	}

	@Override
	public String getPredefinedFileEncoding() {
		return null;
	}

	@Override
	public String getPredefinedFileExtension() {
		return "csv";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// Equality depends only on the runtime class, so two separately created instances of one
		// parser type are equal; hashCode uses the class hash to stay consistent with this.
		return obj != null && getClass() == obj.getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
