package si.quasara.fiscalisation.cro;

/**
 * Where invoice numbers run: per business premise (P) or per electronic device (N).
 */
public enum InvoiceNumberScope {
	ORGANIZATION_UNIT("P"), WORKSTATION("N");

	private final String code;

	InvoiceNumberScope(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
