/*
 * Builds SQL INSERT strings by string concatenation. Each text value has null turned into empty
 * and single quotes doubled, then is wrapped in quotes. Numeric and object arguments are appended
 * in their string form, so a null number becomes the SQL literal null. Column lists and value
 * lists are kept in the same order.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.util.StringUtils;

public class BirokratQueryProvider
{
	/**
	 * Header-row shortcut: the Long total becomes a BigDecimal value, and price, quantity,
	 * discount and payment method are null.
	 */
	public static String insertArtikelQuery(String productTypeName, String description, Long totalValue)
	{
		return insertArtikelQuery(productTypeName, description, null, null, new BigDecimal(totalValue), null, null);
	}

	public static String insertArtikelQuery(String productTypeName, String description, BigDecimal price, BigDecimal amount, BigDecimal totalValue,
			Discount discount, Long paymentMethodId)
	{
		// Columns and values must stay in the same order; a null price, quantity, discount or
		// payment method is written as null.
		return "INSERT INTO ARTIKEL (" + "Artikel, " + "Opis, " + "Cena, " + "Kolicina, " + "Vrednost, " + "Popust, " + "NacinPlacila"
				+ ") VALUES (" + "'" + escapeQuotes(StringUtils.emptyIfNull(productTypeName)) + "', " + "'" + escapeQuotes(StringUtils.emptyIfNull(description))
				+ "', " + price + "," + amount + "," + totalValue + "," + discount + "," + paymentMethodId + ")";
	}

	/**
	 * The VAT id loses its "SI" prefix for DavcnaStevilka; the invoice number is inserted as
	 * quoted text.
	 */
	public static String insertArtikelDdvQuery(String purchaserVATId, DocumentNumber invoiceNumber)
	{
		return "INSERT INTO ARTIKELDDV (" + "DavcnaStevilka, " + "Stevilka" + ") VALUES (" + "'"
				+ escapeQuotes(StringUtils.emptyIfNull(extractNumberFromVatId(purchaserVATId))) + "', " + "'" + invoiceNumber.getNumber() + "'" + ")";

	}

	public static String insertArtikelDdvSpecifikacijaQuery(DocumentNumber invoiceNumber, String productTypeName, String description, BigDecimal amount,
			BigDecimal totalValue, Discount discount)
	{
		// Stevilka links these rows to the ARTIKELDDV row of the same invoice number.
		return "INSERT INTO ARTIKELDDVSpecifikacija (" + "Stevilka, " + "Artikel, " + "Opis, " + "Kolicina, " + "Vrednost, " + "Popust" + ") VALUES (" + "'"
				+ invoiceNumber.getNumber() + "', " + "'" + escapeQuotes(StringUtils.emptyIfNull(productTypeName)) + "', " + "'"
				+ escapeQuotes(StringUtils.emptyIfNull(description)) + "', " + amount + "," + totalValue + "," + discount + ")";
	}

	public static String insertArtikelDdvSpecifikacijaPlacilaQuery(DocumentNumber invoiceNumber, Integer paymentMethodCode, BigDecimal paidAmount)
	{
		// Null amounts or method codes are written as SQL null.
		return "INSERT INTO ARTIKELDDVSpecifikacijaPlacila (" + "StevilkaRacuna, " + "NacinPlacila, " + "Znesek" + ") VALUES (" + "'" + invoiceNumber.getNumber()
				+ "', " + paymentMethodCode + ", " + paidAmount + ")";
	}

	public static String insertKupciQuery(String purchaserVATId, String purchaserName, String street, String zipCode, String city, String phoneNumber,
			String faxNumber, VatLiableType vatLiableType, boolean isOrganization)
	{
		// DDV is -1 only when the liability type is YES and 0 otherwise. VrstaOsebe is 0 for
		// organizations and -1 for other purchasers, matching Access's -1 for Yes. Vrsta and
		// Kontakt are left empty, and the unstripped VAT id goes into
		// IdentifikacijskaStevilkaZaDDV.
		return "INSERT INTO Kupci (" + "DavcnaStevilka, " + "Partner, " + "Ulica, " + "Posta, " + "Kraj, " + "Vrsta, " + "Telefon, " + "Fax, " + "Kontakt, "
				+ "DDV, " + "IdentifikacijskaStevilkaZaDDV, " + "VrstaOsebe" + ") VALUES (" + "'"
				+ escapeQuotes(StringUtils.emptyIfNull(extractNumberFromVatId(purchaserVATId))) + "', " + "'" + escapeQuotes(StringUtils.emptyIfNull(purchaserName))
				+ "', " + "'" + escapeQuotes(StringUtils.emptyIfNull(street)) + "', " + "'" + escapeQuotes(StringUtils.emptyIfNull(zipCode)) + "', " + "'"
				+ escapeQuotes(StringUtils.emptyIfNull(city)) + "', " + "'', " + "'" + escapeQuotes(StringUtils.emptyIfNull(phoneNumber)) + "', " + "'"
				+ escapeQuotes(StringUtils.emptyIfNull(faxNumber)) + "', " + "'', " + (vatLiableType != null && vatLiableType.equals(VatLiableType.YES) ? -1 : 0)
				+ "," + "'" + escapeQuotes(StringUtils.emptyIfNull(purchaserVATId)) + "', " + (isOrganization ? 0 : -1) + ")";
	}

	/**
	 * The prefix match ignores case, e.g. "si123" gives "123"; ids without the prefix and null are
	 * returned unchanged.
	 */
	private static String extractNumberFromVatId(String vatId)
	{
		if (vatId != null && vatId.toUpperCase().startsWith("SI"))
			return vatId.substring(2);

		return vatId;
	}

	// Doubles single quotes so text values stay inside their SQL string literals
	private static String escapeQuotes(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

}
