/*
 * Converts the string codes kept on product types, product type groups, tax types, payment
 * methods, users and workstations into the non-zero integers the Protel export uses. Each public
 * method hands its code to getUlong and turns the checked UlongException into a BusinessException
 * whose localized text names the record by its display name. The payment method check first maps
 * plugin codes and two fixed text codes to numbers, then falls back to the same numeric parse.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.ExternalInvoicingValidator;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.common.BusinessException;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29708;
import si.quasara.common.util.StringUtils;

public class ProtelValidator extends ExternalInvoicingValidator {
	
	/**
	 * Returned for the payment code "creditcard", matched in any letter case, because that code
	 * cannot be parsed as a number.
	 */
	private static final int CREDIT_CARD_NUMERIC_CODE = 99999;
	
	public static Integer getAndValidateProductTypeCode(String productTypeCode, String productName) {
		try {
			return getUlong(productTypeCode);
		}
		catch (UlongException e) {
			throw new BusinessException(
					I18n.i18n("ProtelPlugin.Close.InvalidProductTypeCode", "Product type ({0}) should have numeric, non zero code.", productName));
		}
	}
	
	public static Integer getAndValidateProductGroupCode(String productTypeGroupCode, String productTypeGroupName) {
		try {
			return getUlong(productTypeGroupCode);
		}
		catch (UlongException e) {
			throw new BusinessException(I18n.i18n("ProtelPlugin.Close.InvalidProductTypeGroupCode",
					"Product type group ({0}) should have numeric, non zero code.", productTypeGroupName));
		}
	}
	
	public static Integer getAndValidateTaxCode(String taxTypeCode, String taxName) {
		try {
			return getUlong(taxTypeCode);
		}
		catch (UlongException e) {
			throw new BusinessException(I18n.i18n("ProtelPlugin.Close.InvalidTaxTypeCode",
					"Tax type ({0}) should have numeric, non zero code.", taxName));
		}
	}

	public static Integer getAndValidatePaymentMethodCode(String paymentMethodCode, String paymentMethodName) {
		// Plugin codes are resolved before any parsing, so a plugin code gets its plugin's own
		// numeric code even if it would also parse as a number.
		if (PaymentPluginMethodCodeHelper.getInstance().isPluginCode(paymentMethodCode, true)) {
			PaymentPluginMethod paymentPluginMethod = PaymentPluginMethod.findCode(paymentMethodCode);
			// A null here means the helper and PaymentPluginMethod.findCode disagree; this is
			// raised as an IllegalStateException, not as a user-facing BusinessException.
			if (paymentPluginMethod == null) {
				throw new IllegalStateException("PaymentPluginMethodCodeHelper said it is plugin code but no "
						+ "PaymentPluginMethod matches code: " + paymentMethodCode);
			}
			return paymentPluginMethod.getNumericCode();
		}
		// Unlike the credit card code below, this text is matched case-sensitively.
		if (StringUtils.isEmptyOrNull(paymentMethodCode) == false && paymentMethodCode.equals("edavkibonmanual")) {
			return FixLb29708.BON_MANUAL_PAYMENT_METHOD_NUMERIC_CODE;
		}
		if (StringUtils.isEmptyOrNull(paymentMethodCode) == false && paymentMethodCode.equalsIgnoreCase("creditcard")) {
			return CREDIT_CARD_NUMERIC_CODE;
		}
		// Every other code, including null and empty, must parse as a number: "12" gives 12, while
		// "card" fails with a message naming paymentMethodName.
		try {
			return getUlong(paymentMethodCode);
		} 
		catch (UlongException e) {
			throw new BusinessException(I18n.i18n("ProtelPlugin.Close.InvalidPaymentMethodCode",
					"Payment method ({0}) should have numeric, non zero code.", paymentMethodName));
		}
		
	}

	public static Integer getAndValidateUserCode(String code, String username) {
		try {
			return getUlong(code);
		} catch (UlongException e) {
			throw new BusinessException(
					I18n.i18n("ProtelPlugin.Close.InvalidUserCode", "User ({0}) should have numeric, non zero code.",
							username));
		}
	}

	public static Integer getAndValidateWorkstationCode(String code, String name) {
		try {
			return getUlong(code);
		} catch (UlongException e) {
			throw new BusinessException(
					I18n.i18n("ProtelPlugin.Close.InvalidWorkstationCode",
							"Workstation ({0}) should have numeric, non zero code.", name));
		}
	}

	/**
	 * Accepts any text that Integer.parseInt accepts except zero, so "-7" gives -7 and "+5" gives
	 * 5. Null, empty, "0", " 42" with a leading space and values beyond the int range such as
	 * "3000000000" all throw UlongException.
	 */
	static Integer getUlong(String stringCode) throws UlongException {
		if (stringCode == null || stringCode.isEmpty()) {
			throw new UlongException();
		}
		int ulongNumber;
		try {
			ulongNumber = Integer.parseInt(stringCode);
		} catch (NumberFormatException e) {
			throw new UlongException();
		}
		if (ulongNumber == 0) {
			throw new UlongException();
		}
		return ulongNumber;
	}
}
