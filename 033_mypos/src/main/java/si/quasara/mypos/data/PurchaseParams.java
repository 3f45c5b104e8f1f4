/*
 * Purchase request carrying an amount and a reference number with its type. It also holds the
 * inherited tid and txnUid; the four-argument constructor leaves txnUid null so a UUID is
 * generated.
 */
package si.quasara.mypos.data;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

public class PurchaseParams extends CommonData {
	private final BigDecimal amount;
	private final String referenceNumber;
	private final ReferenceNumberType referenceNumberType;
	
	public PurchaseParams(@NotNull String tid, @NotNull BigDecimal amount, @NotNull String referenceNumber, @NotNull ReferenceNumberType referenceNumberType) {
		this(tid, null, amount, referenceNumber, referenceNumberType);
	}

	/**
	 * Public, unlike the matching constructor in the other params classes, so any caller can
	 * supply its own txnUid. Passing null still gets a generated UUID from CommonData.
	 */
	public PurchaseParams(String tid, String txnUid, BigDecimal amount, String referenceNumber, ReferenceNumberType referenceNumberType) {
		super(tid, txnUid);

		this.amount = amount;
		this.referenceNumber = referenceNumber;
		this.referenceNumberType = referenceNumberType;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public ReferenceNumberType getReferenceNumberType() {
		return referenceNumberType;
	}
}
