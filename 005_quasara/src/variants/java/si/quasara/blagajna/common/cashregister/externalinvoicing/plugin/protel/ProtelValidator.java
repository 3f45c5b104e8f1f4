/*
 * Turns codes configured as text into nonzero Integer values for the Protel plugin. The codes
 * cover product types, product groups, taxes, payment methods, users and workstations. Each public
 * method delegates to getUlong and turns its UlongException into a BusinessException with a
 * localized message. That message names the item by its display name, not by the bad code.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.ExternalInvoicingValidator;
import si.quasara.common.BusinessException;

public class ProtelValidator extends ExternalInvoicingValidator {

    /**
     * For example, "12" gives 12, while "0", "", null or "abc" throw, naming productName.
     */
    public static Integer getAndValidateProductTypeCode(String productTypeCode, String productName) {
        try {
            return getUlong(productTypeCode);
        } catch (UlongException e) {
            throw new BusinessException(I18n.i18n("ProtelPlugin.Close.InvalidProductTypeCode",
                            "Product type ({0}) should have numeric, non zero code.",
                            new Object[]{productName}));
        }
    }

    public static Integer getAndValidateProductGroupCode(String productTypeGroupCode, String productTypeGroupName) {
        try {
            return getUlong(productTypeGroupCode);
        } catch (UlongException e) {
            throw new BusinessException(I18n.i18n("ProtelPlugin.Close.InvalidProductTypeGroupCode",
                            "Product type group ({0}) should have numeric, non zero code.",
                            new Object[]{productTypeGroupName}));
        }
    }

    public static Integer getAndValidateTaxCode(String taxTypeCode, String taxName) {
        try {
            return getUlong(taxTypeCode);
        } catch (UlongException e) {
            throw new BusinessException(I18n.i18n("ProtelPlugin.Close.InvalidTaxTypeCode",
                            "Tax type ({0}) should have numeric, non zero code.",
                            new Object[]{taxName}));
        }
    }

    public static Integer getAndValidatePaymentMethodCode(String paymentMethodCode, String paymentMethodName) {
        try {
            return getUlong(paymentMethodCode);
        } catch (UlongException e) {
            throw new BusinessException(I18n.i18n("ProtelPlugin.Close.InvalidPaymentMethodCode",
                            "Payment method ({0}) should have numeric, non zero code.",
                            new Object[]{paymentMethodName}));
        }
    }

    /**
     * Same rule as the other codes. The message names the user by username.
     */
    public static Integer getAndValidateUserCode(String code, String username) {
        try {
            return getUlong(code);
        } catch (UlongException e) {
            throw new BusinessException(I18n.i18n("ProtelPlugin.Close.InvalidUserCode",
                            "User ({0}) should have numeric, non zero code.",
                            new Object[]{username}));
        }
    }

    public static Integer getAndValidateWorkstationCode(String code, String name) {
        try {
            return getUlong(code);
        } catch (UlongException e) {
            throw new BusinessException(I18n.i18n("ProtelPlugin.Close.InvalidWorkstationCode",
                            "Workstation ({0}) should have numeric, non zero code.",
                            new Object[]{name}));
        }
    }

    /**
     * null and empty strings are rejected before parsing. Integer.parseInt accepts a leading sign,
     * so "+7" gives 7 and "-7" gives -7. Text with spaces, or values outside the int range, fail
     * parsing and become UlongException.
     */
    static Integer getUlong(String stringCode) throws UlongException {
        if (stringCode == null || stringCode.isEmpty()) {
            throw new UlongException();
        }
        try {
            int value = Integer.parseInt(stringCode);
            if (value == 0) {
                // This UlongException is not caught by the NumberFormatException handler below, so
                // it leaves the method directly.
                throw new UlongException();
            }
            return value;
        } catch(NumberFormatException e) {
            throw new UlongException();
        }
    }

}
