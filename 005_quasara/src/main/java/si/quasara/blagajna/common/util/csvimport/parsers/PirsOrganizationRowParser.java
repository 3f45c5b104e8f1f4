/*
 * Maps one row of a fixed-column party file onto an Organization by supplying the hooks that
 * OrganizationRowParser.createOrganization calls back into. getOrganization passes only the name,
 * phone and email columns plus fixed customer defaults; the address, VAT liability and VAT number
 * are read from the same row through the overridden methods.
 */
package si.quasara.blagajna.common.util.csvimport.parsers;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.util.StringUtils;

public class PirsOrganizationRowParser extends OrganizationRowParser {

	public PirsOrganizationRowParser(String[] row) {
		super(row);
	}

	public boolean isRowValid() {
		// Only exact text matches pass: "000" and "0" are accepted, while "00" or " 0" are
		// rejected.
		return row[3].equals("000") || row[3].equals("0");
	}

	public Organization getOrganization() {
		// The empty bank account makes createOrganization skip adding one, and payment is always
		// due in 7 days.
		return createOrganization("", row[4],
				row[10], "", "", row[11], "", "", "",
				Money.ZERO, Discount.NO_DISCOUNT, 7, getVatNumberString(), "");
	}

	public VatLiableType getVatLiableType() {
		// Any content in column 1, even spaces alone, makes the row VAT liable.
		if (row[1] != null && !row[1].isEmpty()) {
			return VatLiableType.YES;
		} else {
			return VatLiableType.NO;
		}
	}

	public GeographicAddress getGeographicAddress() {
		// Columns 5 and 6 are joined with a space even when column 6 is empty, which leaves a
		// trailing space.
		return new GeographicAddress(GeographicAddressType.MAIN, row[5] + " " + row[6],
				row[8], row[9], Country.SLOVENIA);
	}

	public String getVatNumberString() {
		return getVatNumberString(row[0], row[1]);
	}

	public String getBranch() {
		String branch = row[14];
		if(branch != null && !branch.isEmpty()) {
			// Example: "a-b c" becomes "AB_C". The space turns into an underscore, and the hyphen
			// is stripped because only word characters, '+' and '_' survive.
			return StringUtils.removeCarons(branch)
					.replaceAll(" ", "_")
					.replaceAll("[^\\w+_]","")
					.toUpperCase();
		} else {
			return branch;
		}
	}

	public String getProgramInUse() {
		return null;
	}

	public boolean hasRelatedPersonData() {

		return false;
	}

	public String getRelatedPersonName() {

		return null;
	}

	public String getRelationshipDescription() {
		return null;
	}

	public String getEmail() {
		return row[11];
	}

	public String getPhoneNumber() {
		return row[10];
	}
}
