/*
 * Lists each payment method a plugin can report, with its string code, numeric code, display name,
 * description, status type and underlying PaymentMethodType. Most providers have a group of three
 * constants whose numeric codes end in 1, 2 and 3, for NORMAL, TRANSITIONAL and STATUS_UNKNOWN;
 * for example 99011, 99012 and 99013. Callers look up a constant by its string code with findCode
 * and then query its type flags. PaymentPluginMethodCodeHelper builds its string-based checks on
 * these methods.
 */
package si.quasara.blagajna.order;

import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.common.util.StringUtils;

/**
 * Display names are not unique: three different NORMAL card constants all use "Kartica
 * (povezano)". A constant must therefore be identified by its code, which is distinct for every
 * constant.
 */
public enum PaymentPluginMethod {
	
	VALU_EXTERNAL_PAYMENT_METHOD_CODE("epospm", 99001, "Valú", "Valú elektronsko", PaymentPluginMethodType.NORMAL,
	                                  PaymentMethodType.ELECTRONIC_PAYMENT), VALU_TRANSITION_PAYMENT_METHOD_CODE(
			"epospmInTransition", 99002, "V izvajanju (Valú)", "Valú elektronsko - v izvajanu",
			PaymentPluginMethodType.TRANSITIONAL, PaymentMethodType.ELECTRONIC_PAYMENT),
	VALU_STATUS_UNKNOWN_PAYMENT_CODE("epospmStatusUnknown", 99003, "Valú - stanje nejasno", "Valú - stanje nejasno",
	                                 PaymentPluginMethodType.STATUS_UNKNOWN,
	                                 PaymentMethodType.ELECTRONIC_PAYMENT, false),
	BANKART_EXTERNAL_PAYMENT_METHOD_CODE("bankart", 99011, "Kartica (povezano)", "Bančna kartica",
	                                     PaymentPluginMethodType.NORMAL, PaymentMethodType.ELECTRONIC_CREDIT_CARD, true),
	BANKART_TRANSITION_PAYMENT_CODE("bankartInTransition", 99012, "V izvajanju - kartica (povezano)",
	                                "Kartica (povezano) - v izvajanju", PaymentPluginMethodType.TRANSITIONAL,
	                                PaymentMethodType.ELECTRONIC_CREDIT_CARD),
	BANKART_STATUS_UNKNOWN_PAYMENT_CODE("bankartStatusUnknown", 99013, "Stanje nejasno - kartica (povezano)",
	                                    "Kartica (povezano) - stanje nejasno", PaymentPluginMethodType.STATUS_UNKNOWN,
	                                    PaymentMethodType.ELECTRONIC_CREDIT_CARD, false),
	SIX_EXTERNAL_PAYMENT_METHOD_CODE("six", 99021, "Kartica (povezano)", "Bančna kartica",
	                                 PaymentPluginMethodType.NORMAL, PaymentMethodType.ELECTRONIC_CREDIT_CARD, true),
	SIX_TRANSITION_PAYMENT_CODE("sixInTransition", 99022, "V izvajanju - kartica (povezano)",
	                            "Kartica (povezano s Six) - v izvajanju", PaymentPluginMethodType.TRANSITIONAL,
	                            PaymentMethodType.ELECTRONIC_CREDIT_CARD),
	SIX_STATUS_UNKNOWN_PAYMENT_CODE("sixStatusUnknown", 99023, "Kartica (povezano) - stanje nejasno",
	                                "Kartica (povezano s Six) - stanje nejasno",
	                                PaymentPluginMethodType.STATUS_UNKNOWN, PaymentMethodType.ELECTRONIC_CREDIT_CARD,
	                                false),
	MBILLS_EXTERNAL_PAYMENT_METHOD_CODE("mbills", 99031, "mBills", "mBills", PaymentPluginMethodType.NORMAL,
	                                    PaymentMethodType.ELECTRONIC_PAYMENT), MBILLS_TRANSITION_PAYMENT_METHOD_CODE(
			"mbillsInTransition", 99032, "V izvajanju (mBills)", "mBills plačilo - v izvajanju",
			PaymentPluginMethodType.TRANSITIONAL, PaymentMethodType.ELECTRONIC_PAYMENT),
	MBILLS_STATUS_UNKNOWN_PAYMENT_CODE("mbillsStatusUnknown", 99033, "mBills - stanje nejasno",
	                                   "mBills - stanje nejasno", PaymentPluginMethodType.STATUS_UNKNOWN,
	                                   PaymentMethodType.ELECTRONIC_PAYMENT, false),
	/**
	 * This is an extra NORMAL code in the 9903x group with no transitional or status-unknown
	 * partner of its own.
	 */
	MBILLS_QUICKPOS_EXTERNAL_PAYMENT_METHOD_CODE("mbillsQuickPos", 99034, "mBills črtna koda", "mBills črtna koda",
	                                             PaymentPluginMethodType.NORMAL,
	                                             PaymentMethodType.ELECTRONIC_PAYMENT),
	BON_EXTERNAL_PAYMENT_METHOD_CODE("edavkibon", 99041, "Turistični bon (povezano)", "Turistični bon (povezano)",
	                                 PaymentPluginMethodType.NORMAL, PaymentMethodType.ELECTRONIC_PAYMENT, true),
	BON_TRANSITION_PAYMENT_METHOD_CODE("edavkibonInTransition", 99042, "V izvajanju (Turistični bon)",
	                                   "Turistični bon plačilo - v izvajanju", PaymentPluginMethodType.TRANSITIONAL,
	                                   PaymentMethodType.ELECTRONIC_PAYMENT),
	BON_STATUS_UNKNOWN_PAYMENT_CODE("edavkibonStatusUnknown", 99043, "Turistični bon - stanje nejasno",
	                                "Turistični bon - stanje nejasno", PaymentPluginMethodType.STATUS_UNKNOWN,
	                                PaymentMethodType.ELECTRONIC_PAYMENT, false),
	GO_CRYPTO_EXTERNAL_PAYMENT_METHOD_CODE("goCrypto", 99051, "GoCrypto", "GoCrypto", PaymentPluginMethodType.NORMAL,
	                                       PaymentMethodType.ELECTRONIC_PAYMENT),
	GO_CRYPTO_TRANSITION_PAYMENT_CODE("goCryptoInTransition", 99052, "V izvajanju (GoCrypto)",
	                                  "GoCrypto - v izvajanju", PaymentPluginMethodType.TRANSITIONAL,
	                                  PaymentMethodType.ELECTRONIC_PAYMENT),
	GO_CRYPTO_STATUS_UNKNOWN_PAYMENT_CODE("goCryptoStatusUnknown", 99053, "GoCrypto - stanje nejasno",
	                                      "GoCrypto - stanje nejasno", PaymentPluginMethodType.STATUS_UNKNOWN,
	                                      PaymentMethodType.ELECTRONIC_PAYMENT, false),
	/**
	 * This code has only a NORMAL entry, with PaymentMethodType.PREPAID_CARD. No transitional or
	 * status-unknown code exists for it.
	 */
	PREPAID_CARD_PAYMENT_METHOD_CODE("prepaid_card", 99061, "Prepaid card", "Prepaid card",
	                                 PaymentPluginMethodType.NORMAL, PaymentMethodType.PREPAID_CARD),
	ADYEN_EXTERNAL_PAYMENT_METHOD_CODE("adyen", 99081, "Kartica (povezano)", "Bančna kartica",
	                                   PaymentPluginMethodType.NORMAL, PaymentMethodType.ELECTRONIC_CREDIT_CARD, true),
	ADYEN_TRANSITION_PAYMENT_CODE("adyenInTransition", 99082, "V izvajanju - kartica (povezano)",
	                              "Kartica (povezano) - v izvajanju", PaymentPluginMethodType.TRANSITIONAL,
	                              PaymentMethodType.ELECTRONIC_CREDIT_CARD),
	ADYEN_STATUS_UNKNOWN_PAYMENT_CODE("adyenStatusUnknown", 99083, "Stanje nejasno - kartica (povezano)",
	                                  "Kartica (povezano) - stanje nejasno", PaymentPluginMethodType.STATUS_UNKNOWN,
	                                  PaymentMethodType.ELECTRONIC_CREDIT_CARD, false);
	
	/**
	 * The exact, case-sensitive key that findCode matches against.
	 */
	private String code;
	private int numericCode;
	private String name;
	private String description;
	private PaymentMethodType methodType;
	private PaymentPluginMethodType type;
	/**
	 * Set to true only by the four NORMAL constants at numeric codes 99011, 99021, 99041 and
	 * 99081. Every other constant gets false, either explicitly or through the six-argument
	 * constructor.
	 */
	private boolean manuallySelectableByHardcodedUser;
	
	/**
	 * Delegates to the full constructor with manuallySelectableByHardcodedUser set to false.
	 */
	PaymentPluginMethod(String code, int numericCode, String name, String description, PaymentPluginMethodType type,
	                    PaymentMethodType methodType) {
		this(code, numericCode, name, description, type, methodType, false);
	}
	
	PaymentPluginMethod(String code, int numericCode, String name, String description, PaymentPluginMethodType type,
	                    PaymentMethodType methodType, boolean manuallySelectableByHardcodedUser) {
		this.code = code;
		this.numericCode = numericCode;
		this.name = name;
		this.description = description;
		this.methodType = methodType;
		this.type = type;
		this.manuallySelectableByHardcodedUser = manuallySelectableByHardcodedUser;
	}
	
	public String getCode() {
		return code;
	}
	
	public boolean isTransitional() {
		return type == PaymentPluginMethodType.TRANSITIONAL;
	}
	
	/**
	 * Returns null for a null or empty code, or when no constant matches. Otherwise it scans
	 * values() in declaration order and returns the first constant whose code equals the argument.
	 * The match is case-sensitive: "bankart" finds its NORMAL constant, while "Bankart" returns
	 * null.
	 */
	public static PaymentPluginMethod findCode(String code) {
		if (StringUtils.isEmptyOrNull(code)) {
			return null;
		}
		for (PaymentPluginMethod methodCode : values()) {
			if (methodCode.getCode().equals(code)) {
				return methodCode;
			}
		}
		return null;
	}
	
	public int getNumericCode() {
		return numericCode;
	}
	
	public boolean isManuallySelectableByHardcodedUser() {
		return manuallySelectableByHardcodedUser;
	}
	
	/**
	 * True only for the STATUS_UNKNOWN constants, which PaymentPluginMethodCodeHelper.isPluginCode
	 * always rejects.
	 */
	public boolean isStatusUnknownCode() {
		return type == PaymentPluginMethodType.STATUS_UNKNOWN;
	}
	
	/**
	 * Compares string codes rather than identity. Because every code is distinct, only the
	 * constant with code "edavkibonInTransition" returns true.
	 */
	public boolean isEdavkiBonTransitionalCode() {
		return code.equals(BON_TRANSITION_PAYMENT_METHOD_CODE.code);
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public PaymentMethodType getMethodType() {
		return methodType;
	}
	
	public PaymentPluginMethodType getType() {
		return this.type;
	}
}
