/*
 * Static checks that turn workstation and org-unit codes into nonzero integers and require a
 * product group, converting each failure into a BusinessException with a localized message. Both
 * code validators delegate parsing to getInteger and translate its UlongException into the
 * user-facing error.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.ExternalInvoicingValidator;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.UlongException;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.BusinessException;

public class FidelityValidator extends ExternalInvoicingValidator {


    /**
     * Returns the parsed code; the name is used only to fill the {0} placeholder of the error
     * message.
     */
    public static Integer getAndValidateWorkstationCode(String code, String name) {
        try {
            return getInteger(code);

        } catch (UlongException e) {
            throw new BusinessException(
                    I18n.i18n("FidelityPlugin.InvalidWorkstationCode",
                            "Workstation ({0}) should have numeric, non zero code.", new Object[]{name}));
        }
    }

    /**
     * A null org unit fails before any parsing, with its own message; otherwise the unit's code
     * must pass getInteger.
     */
    public static Integer getAndValidateOrgUnitCode(Party orgUnit) {
        if (orgUnit == null) {
            throw new BusinessException(I18n.i18n("FidelityPlugin.NoOrgUnit", "Please select org unit for current workstation."));
        }
        try {
            return getInteger(orgUnit.getCode());
        } catch (UlongException e) {
            throw new BusinessException(I18n.i18n("FidelityPlugin.InvalidOrgUnit",
                    "Organization unit ({0}) should have alphanumeric, non empty code.",
                    new Object[]{orgUnit.getName()}));
        }
    }

    /**
     * Accepts only text that Integer.parseInt reads as a nonzero int: "007" gives 7 and "-5" gives
     * -5, while null, "", "0", "12a" and values beyond the int range all raise UlongException.
     */
    static Integer getInteger(String stringCode) throws UlongException {
        if (stringCode == null || stringCode.isEmpty()) {
            throw new UlongException();
        }
        try {
            int value = Integer.parseInt(stringCode);
            if (value == 0) {
                throw new UlongException();
            }
            return value;
        } catch (NumberFormatException e) {
            throw new UlongException();
        }
    }

    public static void validateProductType(ProductTypeGroup selectedItem) {
        if (selectedItem == null) {
            throw new BusinessException(I18n.i18n("FidelityPlugin.PleaseSelectProductGroup",
                    "Product group must be selected."));
        }
    }
}
