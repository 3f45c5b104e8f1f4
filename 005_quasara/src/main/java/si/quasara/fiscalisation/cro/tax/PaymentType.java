package si.quasara.fiscalisation.cro.tax;

/**
 * How an invoice is paid, with the code the fiscal request uses.
 */
public enum PaymentType {
	CASH("G"), CREDIT_CARD("K"), VOUCHER("C"), WIRE_TRANSFER("T"), OTHER("O");

	private final String code;

	PaymentType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
