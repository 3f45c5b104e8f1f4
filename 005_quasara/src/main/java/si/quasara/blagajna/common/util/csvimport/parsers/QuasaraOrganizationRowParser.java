/*
 * Maps one row of a wider party file onto an Organization, covering customer terms, a second
 * phone, fax, a second email, a website, a bank account and related-person columns.
 * getOrganization parses the numeric terms with fallbacks and hands the rest to
 * OrganizationRowParser.createOrganization. That method calls back into getVatLiableType and
 * getGeographicAddress on the same row.
 */
package si.quasara.blagajna.common.util.csvimport.parsers;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.csvimport.CsvImporter;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;

public class QuasaraOrganizationRowParser extends OrganizationRowParser {

	public QuasaraOrganizationRowParser(String[] row) {
		super(row);
	}

	public boolean isRowValid() {
		// Every row is accepted, and malformed numeric columns are absorbed by the parse fallbacks
		// instead.
		return true;
	}

	public Organization getOrganization() {
		Money maxDebtAllowed = getMaxDebtAllowed(row[19]);
		Discount discount = getDiscount(row[21]);
		Integer paymentDueDays = getPaymentDueDays(row[20]);
		String VATNumberString = getVatNumberString();
		return createOrganization(row[0],
				CsvImporter.joinTitleMultiStrings(row[1], row[2]), row[8], row[9], row[10], row[11],
				row[12], row[13], row[22], maxDebtAllowed, discount, paymentDueDays, VATNumberString,
				row[17]);
	}

	public String getVatNumberString() {
		return getVatNumberString(row[15], row[16]);
	}

	public String getBranch() {
		return row[23];
	}

	public String getProgramInUse() {
		return row[26];
	}

	public boolean hasRelatedPersonData() {
		String personName = getRelatedPersonName();
		return personName != null && !personName.isEmpty();
	}

	public String getRelatedPersonName() {
		return row[24];
	}

	public String getRelationshipDescription() {
		return row[25];
	}

	public String getEmail() {
		return row[11];
	}

	public String getPhoneNumber() {
		return row[8];
	}

	public GeographicAddress getGeographicAddress() {
		Country country = Country.getCountryByName(row[7], Country.SLOVENIA);
		// A non-empty column 4 selects the constructor, which places columns 5 and 4 explicitly;
		// otherwise the factory method receives column 6 instead. The country is looked up by the
		// name in column 7, with SLOVENIA passed as the default.
		return !row[4].isEmpty() ?
				new GeographicAddress(GeographicAddressType.MAIN, row[3], row[5], row[4], country) :
				GeographicAddress.getGeographicAddress(GeographicAddressType.MAIN, row[3], country, row[6]);
	}

	private Integer getPaymentDueDays(String s) {
		try {
			// parseInt does not trim, so " 30", "" and "7.5" all fall back to 7 days.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 7;
		}
	}

	private Discount getDiscount(String s) {
		try {
			// Only whole numbers are taken: "10" gives a discount of 10, while "10.5" or an empty
			// cell gives 0.
			return new Discount(new BigDecimal(Integer.parseInt(s)));
		} catch (NumberFormatException e) {
			return new Discount(new BigDecimal(0));
		}
	}

	private Money getMaxDebtAllowed(String s) {
		try {
			// As with the discount, a non-integer limit such as "100.50" becomes 0.
			return new Money(new BigDecimal(Integer.parseInt(s)));
		} catch (NumberFormatException e) {
			return new Money(new BigDecimal(0));
		}
	}

	public VatLiableType getVatLiableType() {
		String field = row[18].trim();

		try {
			Integer VATLiable = Integer.parseInt(field);
			// Codes 1 and 3 mean liable; 2 and every other integer mean not liable.
			switch (VATLiable) {
				case 1:
					return VatLiableType.YES;
				case 2:
					return VatLiableType.NO;
				case 3:
					return VatLiableType.YES;
				default:
					return VatLiableType.NO;
			}
		} catch (NumberFormatException e) {
			// Letters are matched case-sensitively, so "D" is liable, while "d", "N" and any other
			// text are not.
			if (field.equals("D")) {
				return VatLiableType.YES;
			} else if (field.equals("N")) {
				return VatLiableType.NO;
			} else {
				return VatLiableType.NO;
			}
		}
	}
}
