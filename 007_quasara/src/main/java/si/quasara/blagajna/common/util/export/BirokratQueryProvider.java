/*
 * Builds the text of SQL INSERT statements for the ARTIKEL, ARTIKELDDV, ARTIKELDDVSpecifikacija,
 * ARTIKELDDVSpecifikacijaPlacila and Kupci tables by string concatenation, and returns them for
 * callers to execute. Text arguments pass through escapeQuotes and are wrapped in single quotes.
 * Numbers and other objects are appended through string conversion, so a null argument appears as
 * the unquoted word null. VAT ids lose a leading "SI" before they go into DavcnaStevilka columns.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.util.StringUtils;

public class BirokratQueryProvider {
	
	/**
	 * Only the name, description and total are given; price, amount, discount and payment method
	 * become null. totalValue is unboxed into the BigDecimal constructor, so it must not be null.
	 */
	public static String insertArtikelQuery(String productTypeName, String description, Long totalValue) {
		return insertArtikelQuery(productTypeName, description, null, null, 
				new BigDecimal(totalValue), null, null);
	}

	public static String insertArtikelQuery(String productTypeName, String description, BigDecimal price, 
			BigDecimal amount, BigDecimal totalValue, 
			Discount discount, Long paymentMethodId) {
		// The value list follows the column list position by position. For example, ("A", "x'y",
		// null, 1, 12.50, null, null) yields VALUES ('A', 'x''y', null,1,12.50,null,null).
		return new StringBuilder("INSERT INTO ARTIKEL (")
			.append("Artikel, Opis, Cena, Kolicina, Vrednost, Popust, NacinPlacila")
			.append(") VALUES (")
			.append("'" + escapeQuotes(productTypeName) + "'," + " '" + escapeQuotes(description) + "'," 
					+ " " + price + "," 
					+ amount + "," 
					+ totalValue + ","  
					+ discount + ","
					+ paymentMethodId)
			.append(")")
			.toString();
	}
	
	/**
	 * For example, "SI12345678" is stored as '12345678'. The invoice number is quoted as returned
	 * by getNumber(), without escaping, and invoiceNumber must not be null.
	 */
	public static String insertArtikelDdvQuery(String purchaserVATId, DocumentNumber invoiceNumber) {
		return new StringBuilder("INSERT INTO ARTIKELDDV (")
			.append("DavcnaStevilka, Stevilka")
			.append(") VALUES (")
			.append("'" + escapeQuotes(extractNumberFromVatId(purchaserVATId)) + "', " + 
						"'" + invoiceNumber.getNumber() + "'")
		.append(")")
		.toString();
	}
	
	public static String insertArtikelDdvSpecifikacijaQuery(DocumentNumber invoiceNumber, String productTypeName, 
			String description, BigDecimal amount,
			BigDecimal totalValue, Discount discount) {
		return new StringBuilder("INSERT INTO ARTIKELDDVSpecifikacija (")
			.append("Stevilka, Artikel, Opis, Kolicina, Vrednost, Popust")
			.append(") VALUES (")
			.append("'" + invoiceNumber.getNumber() + "'," + " '" + escapeQuotes(productTypeName) + "'," + " '" 
					+ escapeQuotes(description) + "'," 
					+ " " + amount + "," 
					+ totalValue + ","  
					+ discount)
			.append(")")
			.toString();		
	}
	
	/**
	 * The payment method code is written unquoted as a number, or as null when it is absent.
	 */
	public static String insertArtikelDdvSpecifikacijaPlacilaQuery(DocumentNumber invoiceNumber, 
			Integer paymentMethodCode, 
			BigDecimal paidAmount) {
		return new StringBuilder("INSERT INTO ARTIKELDDVSpecifikacijaPlacila (")
			.append("StevilkaRacuna, NacinPlacila, Znesek")
			.append(") VALUES (")
			.append("'" + invoiceNumber.getNumber() + "'," + 
					" " + paymentMethodCode + "," + 
					" " + paidAmount)
			.append(")")
			.toString();
		
	}
	
	/**
	 * Vrsta and Kontakt always receive empty strings. DDV is -1 only for VatLiableType.YES, and 0
	 * for any other type or for null. VrstaOsebe is 0 for organizations and -1 otherwise.
	 * DavcnaStevilka gets the stripped VAT id, while IdentifikacijskaStevilkaZaDDV keeps the full
	 * one.
	 */
	public static String insertKupciQuery(String purchaserVATId, String purchaserName,
			String street, String zipCode, String city, 
			String phoneNumber, String faxNumber, VatLiableType vatLiableType, boolean isOrganization) {
		return new StringBuilder("INSERT INTO Kupci (")
			.append("DavcnaStevilka, Partner, Ulica, Posta, Kraj, Vrsta, Telefon, Fax, Kontakt, DDV, IdentifikacijskaStevilkaZaDDV, VrstaOsebe")
			.append(") VALUES (")
			.append("'" + escapeQuotes(extractNumberFromVatId(purchaserVATId)) + "', '" + escapeQuotes(purchaserName) + "', '"
					+ escapeQuotes(street) + "', '" 
					+ escapeQuotes(zipCode) + "', '"  
					+ escapeQuotes(city) + "', '"
					+ "', '" 
					+ escapeQuotes(phoneNumber) + "', '" 
					+ escapeQuotes(faxNumber) + "', '"
					+ "', " 
					+ (vatLiableType != null && vatLiableType.equals(VatLiableType.YES) ? -1 : 0) + "," +
					"'" + escapeQuotes(purchaserVATId) + "'," +
					" " + (isOrganization ? 0 : -1))
			.append(")")
			.toString();
	}
	
	/**
	 * The prefix test ignores case, so "si123" becomes "123". Ids without the prefix, and null,
	 * are returned unchanged; escapeQuotes then turns null into an empty string.
	 */
	private static String extractNumberFromVatId(String vatId) {
		if (vatId != null && vatId.toUpperCase().startsWith("SI")) {
			return vatId.substring(2);
		}
		return vatId;
	}

	// Empty string for null, with single quotes doubled for use inside an SQL string literal.
	private static String escapeQuotes(String value) {
		return StringUtils.emptyIfNull(value).replace("'", "''");
	}

}
