/*
 * Contract for tax number checks: format, VAT liability consistency, and duplicate detection that
 * either warns or fails.
 */
package si.quasara.blagajna.party.data.common.identifier;

import si.quasara.common.ValidationException;

public interface TaxNumberValidator {
	void validate(String taxNumber);
	void checkVatLiabilityAndNumber(String taxNumber, boolean vatLiable) throws ValidationException;
	void checkDuplicatesAndShowDialog(String vatNumber, Long partyId);
	void validateNoDuplicates(String vatNumber, Long partyId);
}
