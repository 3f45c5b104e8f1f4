/*
 * Answers yes-or-no questions about a raw payment code string by resolving it to a
 * PaymentPluginMethod and applying one predicate. getInstance creates the single instance on the
 * first call and returns it on later calls; the helper keeps no other state. Each public check
 * creates an anonymous CodeCheck whose abstract predicate is run only on a resolved constant. A
 * null, empty or unknown code therefore gives false from every check.
 */
package si.quasara.blagajna.order;

import si.quasara.common.util.StringUtils;

public class PaymentPluginMethodCodeHelper {
	
	private static PaymentPluginMethodCodeHelper instance;
	
	private PaymentPluginMethodCodeHelper() {
	}
	
	public static PaymentPluginMethodCodeHelper getInstance() {
		if (instance == null) {
			instance = new PaymentPluginMethodCodeHelper();
		}
		return instance;
	}
	
	/**
	 * Counts only NORMAL methods as plugin codes; transitional and status-unknown codes give
	 * false.
	 */
	public boolean isPluginCode(String code) {
		return isPluginCode(code, false);
	}
	
	public boolean isStatusUnknownPaymentCode(String code) {
		return new CodeCheck(code) {
			@Override
			boolean check(PaymentPluginMethod code) {
				return code.isStatusUnknownCode();
			}
		}.check();
	}
	
	/**
	 * Status-unknown codes are rejected even when includeTransitionalMethods is true. For
	 * "epospmInTransition" the result is false by default and true with the flag, while
	 * "epospmStatusUnknown" gives false in both cases.
	 */
	public boolean isPluginCode(String code, boolean includeTransitionalMethods) {
		return new CodeCheck(code) {
			@Override
			boolean check(PaymentPluginMethod code) {
				return (includeTransitionalMethods || !code.isTransitional()) && !code.isStatusUnknownCode();
			}
		}.check();
	}
	
	public boolean isEdavkiBonTransitionalCode(String code) {
		return new CodeCheck(code) {
			@Override
			boolean check(PaymentPluginMethod code) {
				return code.isEdavkiBonTransitionalCode();
			}
		}.check();
	}
	
	public boolean isPluginTransitionCode(String code) {
		return new CodeCheck(code) {
			@Override
			boolean check(PaymentPluginMethod code) {
				return code.isTransitional();
			}
		}.check();
	}
	
	public boolean isManuallySelectableByHardcodedUser(String code) {
		return new CodeCheck(code) {
			@Override
			boolean check(PaymentPluginMethod code) {
				return code.isManuallySelectableByHardcodedUser();
			}
		}.check();
	}
	
	public boolean isStatusUnknownCode(String code) {
		return new CodeCheck(code) {
			@Override
			boolean check(PaymentPluginMethod code) {
				return code.isStatusUnknownCode();
			}
		}.check();
	}
	
	/**
	 * Template for each check. The public check() handles the null, empty and unknown cases, and a
	 * subclass supplies only the predicate for a resolved PaymentPluginMethod.
	 */
	private abstract class CodeCheck {
		private String code;
		
		public CodeCheck(String code) {
			this.code = code;
		}
		
		/**
		 * Returns false for a null or empty code, or when findCode finds no constant. Only a
		 * resolved constant reaches the abstract check.
		 */
		public boolean check() {
			if (StringUtils.isEmptyOrNull(code)) {
				return false;
			}
			PaymentPluginMethod methodCode = PaymentPluginMethod.findCode(code);
			return methodCode != null ? check(methodCode) : false;
		}
		
		abstract boolean check(PaymentPluginMethod code);
	}
	
}
