/*
 * Answers yes/no questions about a payment code string by looking it up among PaymentPluginMethod
 * entries and applying one predicate per question. Each public check builds an anonymous
 * CodeCheck. Its check() returns false for empty, null or unknown codes before the predicate runs.
 */
package si.quasara.blagajna.order;

import si.quasara.common.util.StringUtils;

public class PaymentPluginMethodCodeHelper {

    private static PaymentPluginMethodCodeHelper instance;

    private PaymentPluginMethodCodeHelper() {
    }

    /**
     * Creates one shared instance lazily on the first call.
     */
    public static PaymentPluginMethodCodeHelper getInstance() {
        if (instance == null) {
            instance = new PaymentPluginMethodCodeHelper();
        }
        return instance;
    }

    public boolean isPluginCode(String code) {
        return isPluginCode(code, false);
    }

    /**
     * Normal codes pass, in-progress codes pass only when includeTransitionalMethods is true, and
     * unclear-status codes never pass. For example, an in-progress code with the flag false gives
     * false.
     */
    public boolean isPluginCode(String code, final boolean includeTransitionalMethods) {
        return new CodeCheck(code) {
            @Override
            boolean check(PaymentPluginMethod code) {
                return (includeTransitionalMethods || !code.isTransitional()) && !code.isStatusUnknownCode();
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
     * A non-static inner class, so each check is tied to the helper instance that created it.
     */
    private abstract class CodeCheck {
        private String code;

        public CodeCheck(String code) {
            this.code = code;
        }

        public boolean check() {
            if (StringUtils.isEmptyOrNull(this.code)) {
                return false;
            }

            PaymentPluginMethod methodCode = PaymentPluginMethod.findCode(this.code);
            // Short-circuiting keeps the predicate from ever receiving null.
            return methodCode != null && check(methodCode);
        }

        abstract boolean check(PaymentPluginMethod methodCode);
    }

}
