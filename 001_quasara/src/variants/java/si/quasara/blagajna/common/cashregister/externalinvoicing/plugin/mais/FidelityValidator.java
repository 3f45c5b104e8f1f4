/*
 * Converts workstation and org-unit codes to non-zero integers via getInteger. Its UlongException
 * is turned into a BusinessException whose localized message names the offending workstation or
 * org unit.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.ExternalInvoicingValidator;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.UlongException;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.BusinessException;

public class FidelityValidator extends ExternalInvoicingValidator {

	public static Integer getAndValidateWorkstationCode(final String code, final String name) {
		try {
			return getInteger(code);
		} catch (UlongException e) {
			throw new BusinessException(
					I18n.i18n("FidelityPlugin.InvalidWorkstationCode",
					          "Workstation ({0}) should have numeric, non zero code.",
					          name));
		}
	}

	/**
	 * A null org unit fails with its own message before parsing, so getCode is never reached on
	 * null.
	 */
	public static Integer getAndValidateOrgUnitCode(final Party orgUnit) {
		if (orgUnit == null) {
			throw new BusinessException(
					I18n.i18n("FidelityPlugin.NoOrgUnit", "Please select org unit for current workstation."));
		}
		try {
			return getInteger(orgUnit.getCode());
		} catch (UlongException e) {
			throw new BusinessException(
					I18n.i18n("FidelityPlugin.InvalidOrgUnit",
					          "Organization unit ({0}) should have numeric, non zero code.",
					          orgUnit.getName()));
		}
	}

	/**
	 * Null, empty, non-numeric, out-of-int-range and zero codes all throw UlongException. For
	 * example "12" gives 12 and "-3" gives -3, while "0", "12a" and " 12" throw.
	 */
	static Integer getInteger(final String stringCode) throws UlongException {
		if (stringCode != null && !stringCode.isEmpty()) {
			try {
				final int value = Integer.parseInt(stringCode);
				if (value == 0) {
					throw new UlongException();
				} else {
					return value;
				}
			} catch (NumberFormatException e) {
				throw new UlongException();
			}
		} else {
			throw new UlongException();
		}
	}
}
