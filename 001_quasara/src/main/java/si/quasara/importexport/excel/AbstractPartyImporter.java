/*
 * Maps one sheet row to a Party by fixed column index, in the order PartiesExporter writes.
 * Columns 0–6 hold name, code, description and tax and bank data, 7–12 the address block, and
 * 13–27 contacts, roles, payment terms, limits and the representative. Only a missing name rejects
 * the row; every other column may be empty.
 */
package si.quasara.importexport.excel;

import java.math.BigDecimal;

import si.quasara.importexport.ImportValidationException;
import si.quasara.importexport.excel.data.Discount;
import si.quasara.importexport.excel.data.Money;
import si.quasara.importexport.excel.data.Party;

/**
 * Reads organizations from a sheet in the column layout of PartiesExporter. A row needs a name.
 */
public abstract class AbstractPartyImporter extends AbstractImporter<Party> {

    @Override
    protected Party convertRow(Row row) throws ImportValidationException {
        String name = getString(row, 0);
        if (name == null) {
            throw new ImportValidationException("manjka naziv partnerja");
        }
        Party party = new Party(name);
        party.setCode(getString(row, 1));
        party.setDescription(getString(row, 2));
        party.setTaxablePerson(getBoolean(row, 3));
        party.setTaxNumber(getString(row, 4));
        party.setVatId(getString(row, 5));
        party.setBankAccountNumber(getString(row, 6));
        // Reads columns 7 through 12; an all-empty address is kept as GeographicAddress.EMPTY
        // here, not turned into null as in AbstractUserImporter.
        party.setGeographicAddress(getGeographicAddress(row, 7));
        party.setPhoneNumber(getString(row, 13));
        party.setPhoneNumber2(getString(row, 14));
        party.setFaxNumber(getString(row, 15));
        party.setEmail(getString(row, 16));
        party.setEmail2(getString(row, 17));
        party.setWebPage(getString(row, 18));
        party.setCustomer(getBoolean(row, 19));
        party.setSupplier(getBoolean(row, 20));
        // Text that is not a number in columns 21–23 throws ImportValidationException; a
        // fractional day count such as 30.5 is truncated to 30.
        party.setPaymentDueDays(getInteger(row, 21));
        BigDecimal maxDiscount = getBigDecimal(row, 22);
        // Empty cells leave the limits null instead of wrapping a zero value.
        party.setMaxDiscount(maxDiscount == null ? null : new Discount(maxDiscount));
        BigDecimal maxAllowedDebt = getBigDecimal(row, 23);
        party.setMaxAllowedDebt(maxAllowedDebt == null ? null : new Money(maxAllowedDebt));
        party.setBranch(getString(row, 24));
        party.setCurrentPosSoftware(getString(row, 25));
        party.setRepresentativePersonName(getString(row, 26));
        party.setRepresentativePersonPosition(getString(row, 27));
        return party;
    }
}
