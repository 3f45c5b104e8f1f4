/*
 * Lists each external payment code a plugin can use, with its display name, description, plugin
 * status and the general payment method type it counts as. Most providers appear as a group of
 * entries sharing one method type. A group has a normal code and, for several providers, an
 * in-progress code and an unclear-status code. Lookup by the stored code string goes through
 * findCode, which PaymentPluginMethodCodeHelper uses for all its checks.
 */
package si.quasara.blagajna.order;

import si.quasara.blagajna.sale.data.PaymentMethodType;

public enum PaymentPluginMethod {
    /**
     * Entries built with the five-argument constructor are not manually selectable; only entries
     * passing true as the sixth argument are.
     */
    VALU_EXTERNAL_PAYMENT_METHOD_CODE("epospm", "Valú", "Valú elektronsko", PaymentPluginMethodType.NORMAL, PaymentMethodType.ELECTRONIC_PAYMENT),
    VALU_TRANSITION_PAYMENT_METHOD_CODE("epospmInTransition", "Valú v izvajanju", "Valú elektronsko - v izvajanu", PaymentPluginMethodType.TRANSITIONAL, PaymentMethodType.ELECTRONIC_PAYMENT),
    /**
     * Unclear-status entries pass false explicitly, which matches the five-argument default.
     */
    VALU_STATUS_UNKNOWN_PAYMENT_CODE("epospmStatusUnknown", "Valú - stanje nejasno", "Valú - stanje nejasno", PaymentPluginMethodType.STATUS_UNKNOWN, PaymentMethodType.ELECTRONIC_PAYMENT, false),

    PAYWISER_EXTERNAL_PAYMENT_METHOD_CODE("paywiser", "Kartica (Paywiser)", "Kraditna kartica preko Paywiser ponudnika", PaymentPluginMethodType.NORMAL, PaymentMethodType.ELECTRONIC_PAYMENT, true),

    BANKART_EXTERNAL_PAYMENT_METHOD_CODE("bankart", "Kartica (povezano)", "Bančna kartica", PaymentPluginMethodType.NORMAL, PaymentMethodType.ELECTRONIC_CREDIT_CARD, true),
    BANKART_TRANSITION_PAYMENT_CODE("bankartInTransition", "Bančna kartica - v izvajanju", "Kartica (povezano) - v izvajanju", PaymentPluginMethodType.TRANSITIONAL, PaymentMethodType.ELECTRONIC_CREDIT_CARD),
    BANKART_STATUS_UNKNOWN_PAYMENT_CODE("bankartStatusUnknown", "Bančna kartica - stanje nejasno", "Kartica (povezano) - stanje nejasno", PaymentPluginMethodType.STATUS_UNKNOWN, PaymentMethodType.ELECTRONIC_CREDIT_CARD, false),

    MBILLS_EXTERNAL_PAYMENT_METHOD_CODE("mbills", "mBills", "mBills", PaymentPluginMethodType.NORMAL, PaymentMethodType.ELECTRONIC_PAYMENT),
    MBILLS_TRANSITION_PAYMENT_METHOD_CODE("mbillsInTransition", "mBills v izvajanju", "mBills plačilo - v izvajanju", PaymentPluginMethodType.TRANSITIONAL, PaymentMethodType.ELECTRONIC_PAYMENT),
    MBILLS_STATUS_UNKNOWN_PAYMENT_CODE("mbillsStatusUnknown", "mBills - stanje nejasno", "mBills - stanje nejasno", PaymentPluginMethodType.STATUS_UNKNOWN, PaymentMethodType.ELECTRONIC_PAYMENT, false),
    MBILLS_QUICKPOS_EXTERNAL_PAYMENT_METHOD_CODE("mbillsQuickPos", "mBills črtna koda", "mBills črtna koda", PaymentPluginMethodType.NORMAL, PaymentMethodType.ELECTRONIC_PAYMENT),

    GO_CRYPTO_EXTERNAL_PAYMENT_METHOD_CODE("goCrypto", "GoCrypto", "GoCrypto", PaymentPluginMethodType.NORMAL, PaymentMethodType.ELECTRONIC_PAYMENT),
    GO_CRYPTO_TRANSITION_PAYMENT_CODE("goCryptoInTransition", "GoCrypto - v izvajanju", "GoCrypto - v izvajanju", PaymentPluginMethodType.TRANSITIONAL, PaymentMethodType.ELECTRONIC_PAYMENT),
    GO_CRYPTO_STATUS_UNKNOWN_PAYMENT_CODE("goCryptoStatusUnknown", "GoCrypto - stanje nejasno", "GoCrypto - stanje nejasno", PaymentPluginMethodType.STATUS_UNKNOWN, PaymentMethodType.ELECTRONIC_PAYMENT, false),

    PREPAID_CARD_PAYMENT_METHOD_CODE("prepaid_card", "Prepaid card", "Prepaid card", PaymentPluginMethodType.NORMAL, PaymentMethodType.PREPAID_CARD),
    ;

    /**
     * This is the stored identifier that findCode matches. Values need to be unique, because
     * findCode returns the first match.
     */
    private String code;
    private String name;
    private String description;
    private PaymentMethodType methodType;
    private PaymentPluginMethodType type;
    /**
     * Only two normal entries set this to true; every other entry ends up false.
     */
    private boolean manuallySelectableByHardcodedUser;


    /**
     * Plugin status comes before method type in the argument list, although the full constructor
     * assigns them in the other order.
     */
    private PaymentPluginMethod(String code, String name, String description, PaymentPluginMethodType type, PaymentMethodType methodType) {
        this(code, name, description, type, methodType, false);
    }

    private PaymentPluginMethod(String code, String name, String description, PaymentPluginMethodType type, PaymentMethodType methodType, boolean manuallySelectableByHardcodedUser) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.methodType = methodType;
        this.type = type;
        this.manuallySelectableByHardcodedUser = manuallySelectableByHardcodedUser;
    }

    public String getCode() {
        return code;
    }

    /**
     * Each entry has exactly one type, so isTransitional and isStatusUnknownCode are never both
     * true.
     */
    public boolean isTransitional() {
        return type == PaymentPluginMethodType.TRANSITIONAL;
    }

    /**
     * Scans all constants for an exact, case-sensitive match; an unknown or null code returns
     * null. Package-private, so only callers in this package use it.
     */
    static PaymentPluginMethod findCode(String code) {
        for (PaymentPluginMethod methodCode : PaymentPluginMethod.values()) {
            if (methodCode.getCode().equals(code)) {
                return methodCode;
            }
        }
        return null;
    }

    public boolean isManuallySelectableByHardcodedUser() {
        return manuallySelectableByHardcodedUser;
    }

    public boolean isStatusUnknownCode() {
        return type == PaymentPluginMethodType.STATUS_UNKNOWN;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The general payment method type, as opposed to getType, which gives the plugin status.
     */
    public PaymentMethodType getMethodType() {
        return methodType;
    }

    public PaymentPluginMethodType getType() {
        return type;
    }
}
