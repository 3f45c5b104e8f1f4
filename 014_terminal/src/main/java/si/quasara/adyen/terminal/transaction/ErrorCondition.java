package si.quasara.adyen.terminal.transaction;

/**
 * Why the terminal refused a request. Each constant has a same-named payment status in the
 * analytics events; any nexo condition not listed here is UNDEFINED.
 */
public enum ErrorCondition {

	CANCEL("Cancel", "Cancelled on the terminal"),
	ABORTED("Aborted", "Aborted"),
	REFUSAL("Refusal", "Refused"),
	NOT_FOUND("NotFound", "Transaction not found"),
	IN_PROGRESS("InProgress", "Transaction in progress"),
	BUSY("Busy", "Terminal busy"),
	UNAVAILABLE_DEVICE("UnavailableDevice", "Device unavailable"),
	UNREACHABLE_HOST("UnreachableHost", "Host unreachable"),
	UNAVAILABLE_SERVICE("UnavailableService", "Service unavailable"),
	WRONG_PIN("WrongPIN", "Wrong PIN"),
	UNDEFINED(null, "Undefined error");

	private final String value;
	private final String text;

	ErrorCondition(String value, String text) {
		this.value = value;
		this.text = text;
	}

	/**
	 * The constant for a nexo error condition value, such as "Refusal"; UNDEFINED for any other.
	 */
	public static ErrorCondition get(String value) {
		for (ErrorCondition errorCondition : values()) {
			if (errorCondition.value != null && errorCondition.value.equals(value)) {
				return errorCondition;
			}
		}
		return UNDEFINED;
	}

	public String getText() {
		return text;
	}
}
