package si.quasara.blagajna.party.data.common.identifier;

import si.quasara.common.ValidationException;

/**
 * Implementations are chosen per country by TaxNumberValidatorFactory.
 */
public interface TaxNumberValidator {
	
	// imeli bomo lahko vec razlicnih implementacij validatorjev, odvisno od drzave
	public void validate(String taxNumber);
	
	public void checkVatLiabilityAndNumber(String taxNumber, boolean vatLiable) throws ValidationException;
	
	public void checkDuplicatesAndShowDialog(String vatNumber, Long partyId);

	public void validateNoDuplicates(String vatNumber, Long partyId);
}
